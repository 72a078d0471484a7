// Stand-in for the shared tax library's application parameter reader (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.param;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Application parameters per org. They are rows of PARAM_ENTITY: appid, org (empty or 0 = every
 * org), key, value; an org's own row wins over the all-orgs row. Text "true"/"false" reads as a
 * Boolean. Check-box parameters the project reads as Boolean default to false when not set.
 */
public class SystemParamUtil {
    public static final String PARAM_ENTITY = "bos_app_parameter";

    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("adddeduction_jsfs", Boolean.FALSE);
        DEFAULTS.put("negativedeclare", Boolean.FALSE);
        DEFAULTS.put("zerodeclare", Boolean.FALSE);
        DEFAULTS.put("checksrmxdgdjy", Boolean.FALSE);
    }

    /** The parameter's value for the org (id as number or text), or its default, or null. */
    public static Object getAppParameter(String appId, String key, Object orgId) {
        long org = toId(orgId);
        Object orgValue = null;
        Object allValue = null;
        boolean orgFound = false;
        boolean allFound = false;
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM_ENTITY, "org,value",
                new QFilter[]{new QFilter("appid", "=", appId), new QFilter("key", "=", key)});
        for (DynamicObject row : rows) {
            long rowOrg = toId(row.get("org"));
            if (rowOrg == org && org != 0L) {
                orgValue = row.get("value");
                orgFound = true;
            } else if (rowOrg == 0L) {
                allValue = row.get("value");
                allFound = true;
            }
        }
        if (orgFound) {
            return normalize(orgValue);
        }
        if (allFound) {
            return normalize(allValue);
        }
        return DEFAULTS.get(key);
    }

    /** The parameter for each org, by org id. */
    public static Map<Long, Object> getAppParameterBatch(String appId, String key, Collection<Long> orgIds) {
        Map<Long, Object> result = new LinkedHashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                result.put(orgId, getAppParameter(appId, key, orgId));
            }
        }
        return result;
    }

    /** Whether a switch parameter (such as "zerodeclare") is on for the org. */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        return Boolean.TRUE.equals(getAppParameter(appId, key, orgId));
    }

    private static Object normalize(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return Boolean.FALSE;
            }
        }
        return value;
    }

    private static long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }
}
