/*
 * Shows a dialog that lists invalid rule rows handed over by the opening form, split into three
 * grids for special, other and none groups, and lets the user jump to configuration.
 * afterCreateNewData reads three JSON arrays and several flags from the custom parameters, sets
 * column visibility, hides the panel of any empty group and fills the other grids through
 * setDatas. Clicking "goconfig" returns {"goconfig":"true"} to the parent and closes the dialog.
 */
package kd.taxc.tcvat.formplugin.draft;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IncomeRuleCheckPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registration is what lets beforeClick receive clicks on the "goconfig" button.
        this.addClickListeners("goconfig");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        JSONArray invalidSpecial =(JSONArray) customParams.get("invalidSpecial");
        JSONArray invalidOther =(JSONArray) customParams.get("invalidOther");
        JSONArray invalidNone =(JSONArray) customParams.get("invalidNone");
        String taxPayerType = (String) customParams.get("taxPayerType");
        Boolean isFwdHszzFlag = (Boolean) customParams.get("isFwdHszzFlag");
        Boolean isFwdYwwdFlag = (Boolean) customParams.get("isFwdYwwdFlag");
        // Each flag controls three same-named columns, one per grid, distinguished by the suffixes
        // "11", "1" and none.
        getView().setVisible(isFwdHszzFlag, "accountorg11","accountorg1","accountorg");
        getView().setVisible(isFwdYwwdFlag, "bizdimension11","bizdimension","bizdimension1");
        // The suborg, declare type and org columns show only when taxPayerType is neither
        // "zzsxgmnsr" nor "zzsybnsr"; for example "zzsybnsr_ybhz" shows them, and setDatas fills
        // those columns for that type.
        getView().setVisible(!"zzsxgmnsr".equals(taxPayerType) && !"zzsybnsr".equals(taxPayerType),"suborgname11","suborgname1","suborgname","declaretype11","declaretype1","declaretype","org11","org1","org");
        // A missing or empty group hides its whole panel rather than showing an empty grid; the
        // same rule applies to the two groups below.
        if (invalidSpecial == null || invalidSpecial.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "advconap11");
        }else {
            setDatas(invalidSpecial,"entryentity11",taxPayerType);
        }
        if (invalidOther == null || invalidOther.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "advconap");
        }else {
            setDatas(invalidOther,"entryentity",taxPayerType);
        }
        if (invalidNone == null || invalidNone.isEmpty()) {
            getView().setVisible(Boolean.FALSE, "advconap1");
        }else {
            setDatas(invalidNone,"entryentity1",taxPayerType);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The cast assumes the click source is a Button, which holds for the only registered key,
        // "goconfig".
        Button btn = (Button) evt.getSource();
        String itemKey = btn.getKey();
        if ("goconfig".equals(itemKey)) {
            Map<String,String> returnData = new HashMap<>();
            returnData.put("goconfig","true");
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }


    /**
     * The entry name picks the field suffix: "entryentity11" gives "11", "entryentity1" gives "1",
     * and "entryentity" or any other name gives none, so row numbers for the special grid land in
     * "rowno11".
     */
    private void setDatas(JSONArray invalidArray,String entryName,String taxPayerType) {
        String suffix = "";
        if ("entryentity1".equals(entryName)) {
            suffix = "1";
        }else if ("entryentity11".equals(entryName)) {
            suffix = "11";
        }
        IDataModel model = this.getModel();
        // All values are set between beginInit and endInit, and the grid is refreshed with
        // updateView only after endInit.
        model.beginInit();
        model.clearNoDataRow();
        // One row is created per array element up front, and the loop then writes element i into
        // row index i.
        model.batchCreateNewEntryRow(entryName, invalidArray.size());
        for (int i = 0; i < invalidArray.size(); i++) {
            // Each element must be a map; fastjson objects inside the array satisfy this.
            Map<String, Object> entry = (Map<String, Object>) invalidArray.get(i);
            model.setValue("rowno" + suffix, entry.get("rowno"), i);
            model.setValue("description" + suffix, entry.get("description"), i);
            model.setValue("taxmethod" + suffix, entry.get("taxmethod"), i);
            model.setValue("taxrate" + suffix, entry.get("taxrate"), i);
            model.setValue("jzjt" + suffix, entry.get("jzjt"), i);
            model.setValue("taxperiod" + suffix, entry.get("taxperiod"), i);
            // The amount fields carry no suffix and are picked by entry name; the else branch
            // covers "entryentity1", the none-invoice group.
            if ("entryentity11".equals(entryName)) {
                model.setValue("specialinvoiceamount", entry.get("specialinvoiceamount"), i);
                model.setValue("specialtaxamount", entry.get("specialtaxamount"), i);
            } else if ("entryentity".equals(entryName)) {
                model.setValue("otherinvoiceamount", entry.get("otherinvoiceamount"), i);
                model.setValue("othertaxamount", entry.get("othertaxamount"), i);
            }else {
                model.setValue("noneinvoiceamount", entry.get("noneinvoiceamount"), i);
                model.setValue("nonetaxamount", entry.get("nonetaxamount"), i);
            }
            // Type "zzsybnsr" fills account org, business dimension and tax plan; the three
            // aggregated types fill suborg (from the "suborg" key), declare type and org; any
            // other type fills none of these.
            if ("zzsybnsr".equals(taxPayerType)) {
                model.setValue("accountorg" + suffix, entry.get("accountorg"), i);
                model.setValue("bizdimension" + suffix, entry.get("bizdimension"), i);
                model.setValue("taxplan" + suffix, entry.get("taxplan"), i);
            }else if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) {
                model.setValue("suborgname" + suffix, entry.get("suborg"), i);
                model.setValue("declaretype" + suffix, entry.get("declaretype"), i);
                model.setValue("org" + suffix, entry.get("org"), i);
            }
        }
        model.endInit();
        this.getView().updateView(entryName);
    }
}
