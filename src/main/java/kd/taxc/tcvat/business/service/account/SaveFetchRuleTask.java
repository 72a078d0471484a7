/*
 * Scheduled task that saves fetch-rule results for a form. It builds a SaveFetchRuleService for
 * formId, runs txUpdate with the custom and model parameters, and may then run the after-save
 * hook. It reports success together with every input parameter.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class SaveFetchRuleTask extends AbstractTask {
    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String,Object> customParams = (Map<String, Object>) params.get("customParams");
        Map<String, Object> modelParam = (Map<String, Object>) params.get("modelParam");
        String formId = (String) params.get("formId");
        SaveFetchRuleService saveFetchRuleService = new SaveFetchRuleService(formId);
        saveFetchRuleService.txUpdate(customParams,modelParam);
        // Synchronisation runs unless draftchangesyn is explicitly false. A missing key counts as
        // true.
        boolean draftChangeSyn = (boolean) customParams.getOrDefault("draftchangesyn", true);
        if(draftChangeSyn){
            saveFetchRuleService.afterSave(customParams);
        }
        HashMap<String, Object> result = new HashMap<>(16);
        result.put("success", "true");
        // The inputs are copied after "success" is set, so a "success" entry in params would
        // replace it.
        result.putAll(params);
        this.feedbackCustomdata(result);
    }


}
