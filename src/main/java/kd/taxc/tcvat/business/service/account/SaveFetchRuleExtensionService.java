/*
 * Extension hooks for saving fetch-rule results. Every method is a no-op by default, so
 * implementers override only what they need.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface SaveFetchRuleExtensionService {
    /**
     * Receives the rule and manual adjustment notes, old and new, along with the list of objects
     * to save.
     */
    default void addRollOutRecord(String tzsm0,String tzsm1,Object oldRuleTzsm,Object oldManualTzsm,Map<String,Object> customParams,List<DynamicObject> saveList, Map<String, Object> modelParam){}
    default void updateFiled(DynamicObject draftObj,String fieldName,Object adjustsumamount,String updateDraft){}
    default void afterSave(Map<String, Object> customParams){}
}
