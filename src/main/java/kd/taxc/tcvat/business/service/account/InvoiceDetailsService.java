/*
 * After a save of the tcvat_income_list draft for a zzsybnsr taxpayer, refreshes the jzjt
 * input-tax draft and then the added-deduction draft from the same params; any other save does
 * nothing.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class InvoiceDetailsService implements SaveFetchRuleExtensionService {

    private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();

    //收入台账,并且是一般纳税人，才更新 加计抵减草稿 和新增抵减金额
    @Override
    public void afterSave(Map<String, Object> params) {
        if ("tcvat_income_list".equals(params.get("drafttype")) && "zzsybnsr".equals(params.get("taxPayerType"))){
            DeductionRolloutService.updateJzjtJxseDraft(params);
            deductionRolloutService.updateAddDeductionDraft(params);
        }
    }
}
