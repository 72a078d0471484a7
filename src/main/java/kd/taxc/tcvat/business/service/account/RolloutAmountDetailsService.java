/*
 * Implements the save-fetch-rule extension for rollout amount details by passing both the field
 * update and the rollout record creation straight to DeductionRolloutService.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class RolloutAmountDetailsService implements SaveFetchRuleExtensionService {
    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // All four arguments are passed unchanged, so the field-update rules are those of
        // DeductionRolloutService.
        DeductionRolloutService.updateFiled(draftObj,fieldName,adjustsumamount,updateDraft);
    }

    @Override
    public void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        DeductionRolloutService.addRollOutRecord(tzsm0,tzsm1,oldRuleTzsm,oldManualTzsm,customParams,saveList,modelParam);
    }
}
