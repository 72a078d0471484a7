// Stand-in for the shared tax library's org tree helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisations (bos_org: id, number, name, enable, parent) picked by conditions. Each row also
 * carries "status": "1" for a usable org, "0" for a disabled one (enable "0"). The page cache
 * reader getCache is the one of common.util.tree.TreeUtils.
 */
public class TreeUtils extends kd.taxc.bdtaxr.common.util.tree.TreeUtils {

    /** A new condition map holding one condition: key in [value]. */
    public static Map<String, List<Object>> convertParam(String key, Object value) {
        return convertParam(key, value, new HashMap<>(4));
    }

    /** Adds value to the allowed values of key in the condition map, and returns the map. */
    public static Map<String, List<Object>> convertParam(String key, Object value, Map<String, List<Object>> conditions) {
        conditions.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        return conditions;
    }

    /** The orgs meeting every condition (field value among the allowed ones, compared as text), in id order. */
    public static DynamicObjectCollection queryOrgListByCondition(Map<String, List<Object>> conditions) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : allOrgs()) {
            boolean ok = true;
            for (Map.Entry<String, List<Object>> condition : conditions.entrySet()) {
                Object actual = org.get(condition.getKey());
                boolean any = false;
                for (Object allowed : condition.getValue()) {
                    if (allowed != null && actual != null && String.valueOf(allowed).equals(String.valueOf(actual))) {
                        any = true;
                    }
                }
                ok = ok && any;
            }
            if (ok) {
                result.add(org);
            }
        }
        return result;
    }

    /** The permitted orgs (all when the answer grants every org), only usable ones when onlyUsable. */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyUsable) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject org : allOrgs()) {
            boolean permitted = permOrgs == null || permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(org.getLong("id"));
            if (permitted && (!onlyUsable || "1".equals(org.getString("status")))) {
                result.add(org);
            }
        }
        return result;
    }

    private static DynamicObjectCollection allOrgs() {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name,enable,parent", new QFilter[0], "id");
        for (DynamicObject org : orgs) {
            org.set("status", "0".equals(org.getString("enable")) ? "0" : "1");
        }
        return orgs;
    }
}
