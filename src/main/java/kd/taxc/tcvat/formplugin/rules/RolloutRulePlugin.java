/*
 * Form plugin for a rollout rule that does three jobs. For "private" rules it rejects an org that
 * fails the tctb taxpayer check. It narrows the table F7 to datasource rules whose bill number
 * matches the selected rollout type. It also opens a modal advanced-configuration page for an
 * entry row. The page is opened with the operate key as its action id, and closedCallBack uses
 * that id to write the returned vatrate back into the entry.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

import org.apache.commons.lang3.ObjectUtils;

public class RolloutRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String DEFAULT_RULE_CODE = "RULE-VAT-TOIT-0000";
    /**
     * Maps a rollouttype number to a rule code; unmapped numbers, such as "6" or null, fall back
     * to DEFAULT_RULE_CODE alone.
     */
    private static Map<String, String> map = new HashMap<>();

    static {
        map.put("1", "RULE-VAT-TOIT-0001");
        map.put("2", "RULE-VAT-TOIT-0002");
        map.put("3", "RULE-VAT-TOIT-0003");
        map.put("4", "RULE-VAT-TOIT-0004");
        map.put("5", "RULE-VAT-TOIT-0005");
        map.put("7", "RULE-VAT-TOIT-0006");
        map.put("8", "RULE-VAT-TOIT-0007");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit table = this.getControl("table");
        // Only the table field gets the F7 listener, and the base registerListener is not called
        // here.
        table.addBeforeF7SelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formshowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formshowParameter.getCustomParams();
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // Unlike the product rule, ruletype is read from the model, and only "private" rules are
        // validated.
        String ruletype = (String)this.getModel().getValue("ruletype");
        if("private".equals(ruletype)){
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (null != org) {
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                        TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                // Any path that does not return early falls through to the error, so a failed call
                // or empty data rejects the org here too, unlike ProductRulePlugin.
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织不是一般纳税人，不适用进项转出规则，无法执行当前操作。", "RolloutRulePlugin_0", "taxc-tcvat", new Object[0])));
                getModel().setValue("org", 0L);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("org".equals(eventName)) {
            DynamicObject newOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String ruletype = (String) getModel().getValue("ruletype");
            if("private".equals(ruletype)){
                DynamicObject org = (DynamicObject)getModel().getValue("org");
                // The check is the same as in afterCreateNewData, run against the org now held by
                // the model.
                if (null != org) {
                    TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                            TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId", new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                    if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                        List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                        if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                            return;
                        }
                    }
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织不是一般纳税人，不适用进项转出规则，无法执行当前操作。", "RolloutRulePlugin_0", "taxc-tcvat", new Object[0])));
                    getModel().setValue("org", 0L);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals("table")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                // Scopes the F7 list to the selected org when one is set.
                formShowParameter.setUseOrgId(org.getLong("id"));
            }

            String number = null;
            DynamicObject rollouttype = (DynamicObject) this.getModel().getValue("rollouttype");
            if (rollouttype != null) {
                number = rollouttype.getString("number");
            }
            // For example, rollouttype number "7" maps to RULE-VAT-TOIT-0006, so the filter
            // accepts that code and RULE-VAT-TOIT-0000. An unmapped number puts the default code
            // in the list twice, which matches the same rows.
            String ruleCode = map.getOrDefault(number, DEFAULT_RULE_CODE);
            QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(new String[]{ruleCode, DEFAULT_RULE_CODE}));
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            // The list filter is replaced with an id "in" filter over the matching
            // tctb_datasource_pkrules rows, and when nothing matches the list is empty.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

    /**
     * 单据体行打开高级配置页面
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            // Because the key must equal "entryentity", entitySuffix is always empty and the row
            // fields read are datatype and vatrate.
            if ("entryentity".equals(((Donothing) args.getSource()).getOperateKey())) {
                String operateKey = ((Donothing) args.getSource()).getOperateKey();
                EntryGrid entryentity = this.getControl(operateKey);
                if (null == entryentity) {
                    return;
                }
                // The focus row is the grid row whose datatype and vatrate are read.
                int focusRow = entryentity.getEntryState().getFocusRow();
                String entitySuffix = operateKey.replace("entryentity", "");
                String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
                // Rows whose datatype equals the ZJQS code get a tip and no page.
                if (datatype.equals(DataType.ZJQS.getCode())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于“直接取数”，无需配置“高级配置”。", "DeductionRulePlugin_3", "taxc-tcvat", new Object[0]));
                    return;
                }
                Object vatrate = this.getModel().getValue("vatrate" + entitySuffix, focusRow);
                openAdvancedConfPage(vatrate, operateKey);
            }
        }
    }

    private void openAdvancedConfPage(Object vatrate, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        // The operate key doubles as the callback action id, and closedCallBack relies on its
        // "entryentity" prefix.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 传参
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (actionId.startsWith("entryentity")) {
            Map<String, Object> filterData = (Map) evt.getReturnData();
            // Closing the page without return data leaves the row unchanged.
            if (filterData != null) {
                String suffix = actionId.replace("entryentity", "");
                // The value is written to the entry's current row index at close time, using the
                // entry named by the action id.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(evt.getActionId());
                this.getModel().setValue("vatrate" + suffix, filterData.get("vatrate"), currentRowIndex);
            }
        }
    }

}
