// Stand-in for the host platform's cross-app service dispatcher (kd.bos): the services the project calls, answered plainly here.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.taxc.tctb.service.TaxprovisionService;

public class DispatchServiceHelper {
    /**
     * Calls service.method of an app. None of these services ship with this project, so each gets the
     * plainest answer its callers can read; a service of an app that is not here at all fails as the
     * host does when the app is not deployed.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = appId + "." + serviceName + "." + methodName;
        switch (key) {
            case "tctb.OrgCheckService.orgEnable":
                return orgEnable(params[0]);
            case "tctb.OrgCheckService.isTaxPayerAuth":
                return checkResult(null);
            case "tctb.TaxprovisionService.createTaxprovision":
                return TaxprovisionService.createTaxprovision((String) params[0]);
            case "tctb.TaxprovisionService.deleteTaxprovision":
                return TaxprovisionService.deleteTaxprovision((String) params[0]);
            case "bdtaxr.RuleFilterService.setAssgrpConditionJson":
                // no accounting-dimension conversion here: the condition stays as given
                return params[0];
            case "tcvat.MdtsEngineServiceImpl.fetchMdtsYtse":
                // no export refund (mdts) engine here: no amounts
                return new HashMap<>();
            case "tcvat.RtaGenerateService.generate":
                return "{\"success\":false,\"message\":\"" + unavailable(key) + "\"}";
            default:
                throw new KDBizException(unavailable(key));
        }
    }

    /** The org must be stored (bos_org) and not disabled. */
    private static Map<String, String> orgEnable(Object orgId) {
        DynamicObject org = null;
        for (DynamicObject row : MemoryStore.rows("bos_org")) {
            if (MemoryStore.compare(row.getPkValue(), orgId) == 0) {
                org = row;
            }
        }
        if (org == null || "0".equals(org.getString("enable"))) {
            return checkResult("组织不存在或未启用。");
        }
        return checkResult(null);
    }

    /** A check answer as callers read it: code "true" means the check failed, with failInfo. */
    private static Map<String, String> checkResult(String failInfo) {
        Map<String, String> result = new HashMap<>();
        result.put("code", failInfo == null ? "false" : "true");
        result.put("failInfo", failInfo);
        return result;
    }

    private static String unavailable(String key) {
        return "Service " + key + " is not available here.";
    }
}
