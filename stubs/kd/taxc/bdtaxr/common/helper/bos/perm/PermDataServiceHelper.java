// Stand-in for the shared tax library's permission queries (kd.taxc.bdtaxr): plain stand-in, no user permissions are kept here, so every stored org counts as permitted.
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Org permissions of users. The store keeps no permission data, so the rule is plain: every
 * stored organisation (bos_org) is permitted to every user for every application, entity and
 * permission item; an org that is not stored is not.
 */
public class PermDataServiceHelper {

    private static List<Long> storedOrgIds() {
        return QueryServiceHelper.query("bos_org", "id", new QFilter[0], "id").stream()
                .map(row -> row.getLong("id")).distinct().collect(Collectors.toList());
    }

    /** Whether the user holds the permission item of the entity in the org. */
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        boolean permitted = orgId != null && QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("id", "=", orgId)});
        return new TaxResult<>(true, null, permitted);
    }

    /** The orgs in which the user holds the permission item of the entity. */
    public static TaxResult<List<Long>> getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        return new TaxResult<>(true, null, storedOrgIds());
    }

    /** The orgs of the org view (e.g. "40") the user may work in. */
    public static TaxResult<List<Long>> getUserHasPermOrgs(Long userId, String viewType) {
        // viewType is ignored here, so every org view gives the same org list, unlike the
        // platform, which returns only the orgs of the requested view.
        return new TaxResult<>(true, null, storedOrgIds());
    }
}
