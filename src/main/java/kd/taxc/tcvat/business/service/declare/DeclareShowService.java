/*
 * Drives the declaration display page. initBaseData copies the org and period from the open
 * parameters into the model. setActiveTab switches the tab control and then calls showTab. showTab
 * opens the form mapped to the tab inside that tab and passes on the page's own custom parameters.
 * A page-cache marker per tab keeps a tab's form from being opened twice, so the view's page cache
 * is the state these methods share.
 */
package kd.taxc.tcvat.business.service.declare;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The VAT declaration display page: its tabs (declaration, tax data, policy history, rules), each
 * showing one form inside the tab, opened the first time the tab is shown.
 */
public class DeclareShowService {

    private static final String[] TAB_KEYS = {"tabpageap1", "tabpageap2", "tabpageap3", "tabpageap4"};
    private static final String TAB_CONTROL = "tabap";
    private static final String LOADED_KEY = "loadtab-";

    public static String[] getTabKeys() {
        // A copy is returned so that callers cannot change the shared key array.
        return TAB_KEYS.clone();
    }

    /** Fills the page's org and period from the parameters it was opened with. */
    public static void initBaseData(Map<String, Object> customParams, IDataModel model) {
        Object orgId = customParams.get("orgid");
        // Only all-digit ids are set; a blank, negative or non-numeric value leaves the org field
        // unchanged.
        if (orgId != null && orgId.toString().matches("\\d+")) {
            model.setValue("org", Long.parseLong(orgId.toString()));
        }
        setDate(model, "skssqq", customParams.get("skssqq"));
        setDate(model, "skssqz", customParams.get("skssqz"));
    }

    /** Makes the tab the current one and shows its form. */
    public static void setActiveTab(String tabKey, IFormView view, Map<String, String> tabPageMap) {
        Tab tab = view.getControl(TAB_CONTROL);
        // The tab's form is shown even when the tab control is not found.
        if (tab != null) {
            tab.setCurrentTab(tabKey);
        }
        showTab(tabKey, view, tabPageMap);
    }

    /** Shows the tab's form inside the tab with the page's parameters, once per tab. */
    public static void showTab(String tabKey, IFormView view, Map<String, String> tabPageMap) {
        String formId = tabPageMap.get(tabKey);
        // A tab with no mapped form, or one already marked in the page cache, is skipped.
        if (formId == null || view.getPageCache().get(LOADED_KEY + tabKey) != null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tabKey);
        // The tab's form receives every custom parameter the page itself was opened with, such as
        // orgid and the period.
        parameter.getCustomParams().putAll(view.getFormShowParameter().getCustomParams());
        // The marker holds the child page id and is written before showForm. Any later call for
        // this tab returns early.
        view.getPageCache().put(LOADED_KEY + tabKey, parameter.getPageId());
        view.showForm(parameter);
    }

    private static void setDate(IDataModel model, String key, Object value) {
        if (value instanceof Date) {
            model.setValue(key, value);
        } else if (value instanceof String && !((String) value).isEmpty()) {
            model.setValue(key, DateUtils.stringToDate((String) value));
        }
    }
}
