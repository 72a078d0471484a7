// Stand-in for the host platform's cross-app service dispatcher (kd.bos): this app's services run as its own classes, other apps' are answered plainly here.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;
import kd.bos.exception.KDBizException;
import kd.taxc.tctb.service.TaxprovisionService;

public class DispatchServiceHelper {
    /** Where an app's services are: its package kd.taxc.APP.business.service.dispatchservice. */
    private static final String SERVICE_PACKAGE = "kd.taxc.%s.business.service.dispatchservice.";

    /**
     * Calls service.method of an app. A service of this project's app (tcvat) is the app's class of that
     * name, called on a new instance. Other apps' services do not ship with this project, so each gets
     * the plainest answer its callers can read; a service of an app that is not here at all fails as the
     * host does when the app is not deployed.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = appId + "." + serviceName + "." + methodName;
        if ("tcvat".equals(appId)) {
            return invokeAppService(String.format(SERVICE_PACKAGE, appId) + serviceName, methodName, key, params);
        }
        switch (key) {
            case "tctb.OrgCheckService.orgEnable":
                return orgEnable(params[0]);
            case "tctb.OrgCheckService.isTaxPayerAuth":
                return taxPayerAuth(params[0]);
            case "tctb.TaxprovisionService.createTaxprovision":
                return TaxprovisionService.createTaxprovision((String) params[0]);
            case "tctb.TaxprovisionService.deleteTaxprovision":
                return TaxprovisionService.deleteTaxprovision((String) params[0]);
            case "bdtaxr.RuleFilterService.setAssgrpConditionJson":
                // no accounting-dimension conversion here: the condition stays as given
                return params[0];
            default:
                throw new KDBizException(unavailable(key));
        }
    }

    /** The public method of that name taking the given number of arguments, on a new instance of the class. */
    private static Object invokeAppService(String className, String methodName, String key, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.valueOf(cause.getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(unavailable(key));
        }
        throw new KDBizException(unavailable(key));
    }

    /** The org must be stored (bos_org) and not disabled. */
    private static Map<String, String> orgEnable(Object orgId) {
        DynamicObject org = storedOrg(orgId);
        if (org == null || "0".equals(org.getString("enable"))) {
            return checkResult("组织不存在或未启用。");
        }
        return checkResult(null);
    }

    /** No user permissions are kept here: as PermDataServiceHelper, the user may work in every stored org. */
    private static Map<String, String> taxPayerAuth(Object orgId) {
        return checkResult(storedOrg(orgId) == null ? "当前用户没有该组织的权限。" : null);
    }

    private static DynamicObject storedOrg(Object orgId) {
        DynamicObject org = null;
        for (DynamicObject row : MemoryStore.rows("bos_org")) {
            if (MemoryStore.compare(row.getPkValue(), orgId) == 0) {
                org = row;
            }
        }
        return org;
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
