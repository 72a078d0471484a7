// Stand-in for the shared tax library's advanced-configuration page plugin (kd.taxc.bdtaxr, page tcvat_advance_config): working replacement written from the rule forms that open the page.
package kd.taxc.bdtaxr.formplugin.ruleconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The advanced configuration of a fetch-rule row: shows the VAT rate the rule passed ("vatrate"),
 * read-only when opened to look ("type" read, or "onlyread"); OK returns {"vatrate": rate} to the
 * rule and closes the page.
 */
public class AdvanceConfigPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("vatrate", getView().getFormShowParameter().getCustomParam("vatrate"));
        if ("read".equals(getView().getFormShowParameter().getCustomParam("type"))
                || Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("onlyread"))) {
            getView().setEnable(false, "vatrate", "btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returned = new HashMap<>();
            returned.put("vatrate", getModel().getValue("vatrate"));
            getView().returnDataToParent(returned);
            getView().close();
        }
    }
}
