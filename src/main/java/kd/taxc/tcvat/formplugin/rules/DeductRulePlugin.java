/*
 * Drives the deduction rule bill form. It allows an organization only when it is a general
 * taxpayer, and only when the rule type is "private". It narrows the base-data pickers and edits
 * an advanced VAT-rate setting for each entry row. The general-taxpayer check runs both when the
 * bill is created and when org changes. A Donothing operation named after an entry grid opens the
 * modal "tcvat_advance_config" page with the focused row's confjson value. closedCallBack then
 * writes the returned vatrate into that row, using the grid key carried as the action id. On Save,
 * the model goes to VatRateSetHandler with the deduct entry enum.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.business.service.rule.DeductRuleService;

import org.apache.commons.lang3.ObjectUtils;

public class DeductRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Shared by propertyChanged and beforeF7Select: it validates a deduct type against the rule
     * purpose and builds the purpose-based picker filters.
     */
    private final DeductRuleService deductRuleService = new DeductRuleService();
    /**
     * Keys of the fields whose pickers call beforeF7Select. Keys starting with "table" get
     * data-source filters and "deducttype" gets purpose filters. "amountfield11" matches neither
     * branch, so this plugin adds no filter to its list.
     */
    private static final List<String> pops=Lists.newArrayList("table","table1","table11","amountfield11","deducttype");

    @Override
    public void registerListener(EventObject event) {
        pops.forEach(s-> {
            // The cast assumes every key in pops names a base-data field control on this form.
            BasedataEdit object= (BasedataEdit) this.getControl(s);
            object.addBeforeF7SelectListener(this);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A caller may pass "createorg" to preset the organization. It is copied into org, then
        // removed together with "orgid" so the custom params no longer carry it.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            getModel().setValue("org",createorg);

            customParams.remove("createorg");
            customParams.remove("orgid");
        }

        String ruletype = (String) this.getModel().getValue("ruletype");
        // 非一般纳税人判断
        if("private".equals(ruletype)){
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(null != org) {
                // Queries the VAT tax-main records for this single org id under the CHN taxation
                // system. queryTaxcMainByIsYbnsr then keeps the ids flagged as general taxpayer.
                // Only a successful, non-empty result with at least one such id returns early. A
                // failed call, empty data or no match all fall through to the error.
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME, TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId",
                        new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项抵扣规则，无法执行当前操作。", "DeductRulePlugin_0", "taxc-tcvat", new Object[0])));
                // Clears the organization so a non-general-taxpayer org cannot stay on the rule.
                this.getModel().setValue("org", 0L);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();


        // Repeats the general-taxpayer check from afterCreateNewData each time org changes, so
        // picking an org later is held to the same rule.
        if ("org".equals(eventName)) {
            String ruletype = (String) this.getModel().getValue("ruletype");
            // 非一般纳税人判断
            if("private".equals(ruletype)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                if(null != org) {
                    TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME, TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId",
                            new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                    if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                        List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                        if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                            return;
                        }
                    }
                    getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项抵扣规则，无法执行当前操作。", "DeductRulePlugin_0", "taxc-tcvat", new Object[0])));
                    this.getModel().setValue("org", 0L);
                }
            }
        }

        if("deducttype".equals(eventName)) {
            // deducttype is a header field, so only the first change-set entry is read.
            DynamicObject deductType = (DynamicObject)e.getChangeSet()[0].getNewValue();
            // Choosing the deduct type numbered VAT_JXDK_BQDK_9 deletes every row of entryentity.
            // Choosing any other type, or clearing the field, keeps the rows.
            if(null != deductType && deductType.getString("number").equals("VAT_JXDK_BQDK_9")) {
                this.getModel().deleteEntryData("entryentity");
            }
        }

        //规则用途更新时判断当前抵扣类型是否存在，不存在清空抵扣类型字段
        if ("rulepurpose".equals(eventName) && !deductRuleService.validDeductTypeByRulePurpose((String) this.getModel().getValue("rulepurpose"), (DynamicObject) this.getModel().getValue("deducttype")).get()) {
            // validDeductTypeByRulePurpose returns a wrapper read through get(). false means the
            // current deduct type is not allowed for the new purpose.
            this.getModel().setValue("deducttype", null);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        // Covers table, table1 and table11. The list is scoped to the chosen org when there is
        // one. It is then restricted to tctb_datasource_pkrules ids whose base-data bill number
        // equals the rule type derived from this form's id. When the query finds nothing, the "in"
        // filter receives an empty id list.
        if (name.startsWith("table")) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            String ruleType = RuleCodeEnum.getRuleType(formId);
            QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
        if(evt.getProperty().getName().equals("deducttype")){
            String rulepurpose = (String)this.getModel().getValue("rulepurpose");
            // The tree shows only the two deduct-type category nodes. The list is narrowed by the
            // service for the current rule purpose and sorted by id.
            formShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(new QFilter("number", "in", Arrays.asList("VAT_JXDK_BQDK", "VAT_JXDK_DDK"))));
            formShowParameter.getListFilterParameter().setQFilters(deductRuleService.getListFilterParameterByRulePurpose(rulepurpose));
            formShowParameter.getListFilterParameter().setOrderBy("id");
            formShowParameter.setCaption(ResManager.loadKDString("抵扣类型", "DeductRulePlugin_4", "taxc-tcvat", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Operation keys carry a grid suffix. For example "newentry1" maps to grid "entryentity1"
        // and field "bizname1", and plain "newentry" maps to "entryentity" and "bizname". Each
        // selected row of that grid gets the header name copied in.
        if(operateKey.startsWith("newentry")){

            String suffix=operateKey.replace("newentry","");
            EntryGrid entryGrid=(EntryGrid) this.getControl("entryentity"+suffix);
            int[] selectRows = entryGrid.getSelectRows();
            for(int selectRow : selectRows){
                this.getModel().setValue("bizname"+suffix,this.getModel().getValue("name"),selectRow);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){

        // The Donothing operation key is expected to be an entry grid key such as "entryentity1".
        // Any other key finds no control and returns.
        if(args.getSource() instanceof Donothing){
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity=(EntryGrid) this.getControl(operateKey);
            if(null==entryentity){
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();

            // The focused row's stored confjson is handed to the config page as its current
            // vatrate.
            String vatrate = (String) this.getModel().getValue(operateKey+"confjson", focusRow);

            String entitySuffix=operateKey.replace("entryentity","");
            String datatype = (String) this.getModel().getValue("datatype"+entitySuffix, focusRow);

            // On tcvat_rule_deduct, a row whose data type is direct fetch (ZJQS) needs no advanced
            // config. Only a tip is shown and the page stays closed.
            if(datatype.equals(DataType.ZJQS.getCode())&&"tcvat_rule_deduct".equals(this.getView().getEntityId())){
                this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需操作”高级配置“。","DeductRulePlugin_5", "taxc-tcvat", new Object[0]));
                return;
            }

            openAdvancedConfPage(vatrate, operateKey);
        }
        if(args.getSource() instanceof Save){
            VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_DEDUCT);
        }

    }

    /**
     * Opens the page modally. The callback action id is the grid key, so closedCallBack knows
     * which grid to update.
     */
    private void openAdvancedConfPage(String vatrate, String operateKey) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId= evt.getActionId();
        // The action id is the grid key, such as "entryentity" or "entryentity1". Null return data
        // leaves the row untouched. Otherwise, on the grid's current row, the "conf" field is set
        // to the literal "rate" and "confjson" receives the returned vatrate.
        if(evt.getActionId().startsWith("entryentity")){
            Map<String,Object> filterData=(Map<String,Object>) evt.getReturnData();
            if(filterData != null){
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(evt.getActionId());
                this.getModel().setValue(actionId+"conf","rate",currentRowIndex);
                this.getModel().setValue(actionId+"confjson",filterData.get("vatrate"),currentRowIndex);
            }
        }
    }
}
