// Stand-in for the shared tax library's organisation helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {

    /** The name of the organisation (bos_org) with this id; "" when there is none. */
    public static String getOrgNameById(String orgId) {
        if (orgId == null || !orgId.trim().matches("-?\\d+")) {
            return "";
        }
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", Long.parseLong(orgId.trim()))});
        return org == null || org.getString("name") == null ? "" : org.getString("name");
    }
}
