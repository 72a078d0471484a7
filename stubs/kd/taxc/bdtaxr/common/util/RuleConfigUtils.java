// Stand-in for the shared tax library's data source field roles (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Which field of a data source plays which role. A data source (tctb_custom_datasource) lists its
 * fields in entryentity (fieldname) with role flags orgstate, datastate, yearstate, monthstate.
 */
public class RuleConfigUtils {
    private static final String[] ROLES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /** Role to field name (first field flagged for the role) of the data source; roles with no field are absent. */
    public static Map<String, String> get(Long dataSourceId) {
        Map<String, String> roles = new HashMap<>();
        if (dataSourceId == null) {
            return roles;
        }
        StringBuilder fields = new StringBuilder("entryentity.fieldname");
        for (String role : ROLES) {
            fields.append(",entryentity.").append(role);
        }
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", fields.toString(),
                new QFilter[]{new QFilter("id", "=", dataSourceId)})) {
            String field = row.getString("entryentity.fieldname");
            if (field == null || field.isEmpty()) {
                continue;
            }
            for (String role : ROLES) {
                if (!roles.containsKey(role) && row.getBoolean("entryentity." + role)) {
                    roles.put(role, field);
                }
            }
        }
        return roles;
    }
}
