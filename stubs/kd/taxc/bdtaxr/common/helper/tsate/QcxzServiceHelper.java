// Stand-in for the shared tax library's tax-bureau initial-data download (kd.taxc.bdtaxr): plain stand-in, no tax-bureau channel is here, so every download is refused with that reason.
package kd.taxc.bdtaxr.common.helper.tsate;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class QcxzServiceHelper {

    /**
     * Asks the tax bureau channel for the initial (opening) data of the org's declaration. No tax
     * bureau channel is connected here, so the request is refused with that reason.
     */
    @SuppressWarnings("rawtypes")
    public static TaxResult<Map> downloadQc(Long orgId, String declareType, String taxLimit, String eventTrigger) {
        // Arguments are ignored here; the library passes them to the tax bureau.
        String message = ResManager.loadKDString("未连接税局通道，无法下载期初数据。", "QcxzServiceHelper_0", "taxc-bdtaxr-common");
        return new TaxResult<>(false, message, null);
    }
}
