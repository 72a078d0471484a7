// Stand-in for the shared tax library's permission helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;

/**
 * Permitted orgs as the host's answer type. Every stored organisation is permitted (see
 * PermDataServiceHelper): the answer lists them all, rather than "all orgs".
 */
public class PermissionUtils {

    /** Temporary file url -> "appId/entity/permItem" it may be downloaded under. */
    private static final Map<String, String> TEMP_FILE_PERMISSIONS = new ConcurrentHashMap<>();

    /** The orgs permitted to the current user on the form shown in the view. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult(false, PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, null).getData());
    }

    /** The orgs in which the current user holds the permission item of the entity. */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        return new HasPermOrgResult(false, PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId).getData());
    }

    /** The current request's org when permitted, else the first permitted org; 0 when none. */
    public static Long getDefaultOrgId() {
        List<Long> orgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), null, null, null).getData();
        long current = RequestContext.get().getOrgId();
        if (orgs.contains(current)) {
            return current;
        }
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /** Lets the temporary file at url be downloaded by holders of the permission item of the entity. */
    public static void putTempFilePermissionCache(String url, String appId, String entityId, String permItemId) {
        if (url != null) {
            TEMP_FILE_PERMISSIONS.put(url, appId + "/" + entityId + "/" + permItemId);
        }
    }
}
