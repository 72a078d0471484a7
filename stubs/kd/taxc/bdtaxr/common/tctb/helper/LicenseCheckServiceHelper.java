// Stand-in for the shared tax library's licence check (kd.taxc.bdtaxr): working replacement written from the project's callers; it always refuses.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;

public class LicenseCheckServiceHelper {

    private static String refusal() {
        return ResManager.loadKDString("请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。",
                "LicenseCheckServiceHelper_0", "taxc-bdtaxr-common");
    }

    /**
     * Whether the organisation has NO licence for the application: true means refused. No licence
     * is held here, so it is always true; with a view the refusal is shown on it.
     */
    public static boolean check(Object orgId, IFormView view, String appId) {
        if (view != null) {
            view.showErrorNotification(refusal());
        }
        return true;
    }

    /** The licence of a performance group (e.g. "tcdrs"): never held here. */
    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return new LicenseCheckResult(false, refusal());
    }
}
