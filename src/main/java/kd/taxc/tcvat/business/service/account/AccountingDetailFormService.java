/*
 * Supplies the fetch-rule settings behind accounting detail pages and the save hooks for them.
 * querySetting builds a filter on the tax account serial number and lets buildQueryParam add
 * entry-specific type conditions and pick the field list before querying the given entity. The
 * SaveFetchRuleExtensionService hooks pass roll-out records and field updates to
 * DeductionRolloutService. After saving, they refresh dependent drafts for zzsybnsr taxpayers.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class AccountingDetailFormService implements SaveFetchRuleExtensionService{
    private static final String INCOME_DETAIL_ENTITY = "tcvat_accdetail_income";
    private static final String WAIT_DEDUCTION_DETAIL_ENTITY = "tcvat_wait_deduction_det";

    private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();

    private DiffDeductionService diffDeductionService = new DiffDeductionService();

    public String buildQueryParam(Map<String, Object> customParams, QFilter qFilter, String selectFields) {
        //收入数据需查询类型
        if (Objects.equals("tcvat_accdetail_income", customParams.get("entry"))) {
            qFilter.and("type", "=", customParams.get("type"));
            selectFields = "id,skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,taxrate,taxamount,exrate,conditionjson,differenceinvoice";
        }
        if ("tcvat_income_invoice".equals(customParams.get("entry"))) {
            qFilter.and("type", "=", customParams.get("type"));
            selectFields = "id,taxperiod,table,amountfield,datatype,datadirection,fetchamount,invoiceamount,filtercondition,absolute,taxrate,taxamount,conditionjson,differenceinvoice";
        }
        //混征差异调整金额数据字段特殊处理
        if (Objects.equals("tcvat_hz_accdetail_diff", customParams.get("entry"))) {
            // startdate is aliased as skssqq so these rows carry the same column name as the other
            // entries.
            selectFields = "id,startdate as skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        }
        //待抵扣数据字段特殊处理
        if (Objects.equals(WAIT_DEDUCTION_DETAIL_ENTITY, customParams.get("entry"))) {
            selectFields = "id,skssqq,table,bizname,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
            String fieldName = String.valueOf(customParams.get("fieldName"));
            // Only count, amount and taxamount add a type condition. Any other fieldName,
            // including a missing one read as "null", leaves type unfiltered.
            if ("count".equals(fieldName)) {
                qFilter.and("type", "=", "count");
            } else if ("amount".equals(fieldName)) {
                qFilter.and("type", "=", "amount");
            } else if ("taxamount".equals(fieldName)) {
                qFilter.and("type", "=", "taxamount");
            }
        }
        //差异调整数据字段特殊处理
        if (Objects.equals("tcvat_accdetail_diff", customParams.get("entry")) && customParams.get("fieldName") != null) {
            qFilter.and("type", "=", customParams.get("fieldName"));
        }
        if (Objects.equals("tcvat_accdetail_perpre", customParams.get("entry"))) {
            qFilter.and("type", "=", customParams.get("type"));
        }
        return selectFields;
    }

    @Override
    public void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        deductionRolloutService.addRollOutRecord(tzsm0,tzsm1,oldRuleTzsm,oldManualTzsm,customParams,saveList,modelParam);
    }

    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // For the YBNSR_JZJT_JXSE_SUMMARY and YBNSR_JZJT_JXSE_SUMMARY_SJJT drafts, a change to
        // inputtax is first recalculated through JzjtJxseEngineService, so adjustsumamount must be
        // a BigDecimal there.
        if ((DraftConstant.YBNSR_JZJT_JXSE_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_JZJT_JXSE_SUMMARY_SJJT.equals(updateDraft)) && "inputtax".equals(fieldName)) {
            new JzjtJxseEngineService().calcJzjtjxTax(draftObj,(BigDecimal) adjustsumamount);
        }
        // The rollout service update runs in every case, after any recalculation above.
        deductionRolloutService.updateFiled(draftObj,fieldName,adjustsumamount,updateDraft);
    }

    @Override
    public void afterSave(Map<String, Object> params) {
        //收入更新即征即退进项税额、加计抵减
        if("tcvat_income_list".equals(params.get("drafttype")) && "zzsybnsr".equals(params.get("taxPayerType"))){
            deductionRolloutService.updateJzjtJxseDraft(params);
            deductionRolloutService.updateAddDeductionDraft(params);
        }
        //差异调整 更新待抵扣
        if("tcvat_diff_page".equals(params.get("drafttype")) && "zzsybnsr".equals(params.get("taxPayerType"))){
            diffDeductionService.updateDiffDeductionDraft(params);
        }
    }

    public DynamicObjectCollection querySetting(Map<String, Object> customParams,String entityName){
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        // Without a datastatus parameter, the FINAL status of DraftDynamicRowDTO is assumed.
        QFilter datastatusFilter = new QFilter("datastatus","=", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        String selectFields = "id,skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson"; //基础字段
        selectFields = buildQueryParam(customParams, qFilter, selectFields);
        // The status filter applies only to zzsybnsr taxpayers; other taxpayer types query by
        // serial number and entry conditions alone.
        if ("zzsybnsr".equals(customParams.get("taxPayerType"))){
            return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter,datastatusFilter});
        }
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter});
    }
}
