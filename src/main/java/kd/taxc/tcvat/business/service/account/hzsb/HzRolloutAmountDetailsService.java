/*
 * Implements the save-fetch-rule extension hooks by passing each call, with its arguments
 * unchanged, to the static method of the same name in DeductionRolloutService, which does the
 * field update and builds the roll-out record.
 */
package kd.taxc.tcvat.business.service.account.hzsb;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleExtensionService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;

public class HzRolloutAmountDetailsService implements SaveFetchRuleExtensionService {
    @Override
    public void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // The class holds no state, so a single instance can serve any number of calls.
        DeductionRolloutService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
    }

    @Override
    public void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, Map<String, Object> modelParam) {
        DeductionRolloutService.addRollOutRecord(tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, modelParam);
    }
}
