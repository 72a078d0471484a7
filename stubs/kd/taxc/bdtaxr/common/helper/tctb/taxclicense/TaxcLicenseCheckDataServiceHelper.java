// Stand-in for the shared tax library's tax licence check (kd.taxc.bdtaxr): working replacement written from the project's callers; it always refuses.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    /**
     * Whether the organisation lacks a licence for the application. No licence is held here, so
     * the answer is always TRUE (no licence), with the reason as message.
     */
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        // orgId and appId are ignored here; the library checks that org's licence.
        String message = ResManager.loadKDString("请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。",
                "TaxcLicenseCheckDataServiceHelper_0", "taxc-bdtaxr-common");
        return new TaxResult<>(true, message, Boolean.TRUE);
    }
}
