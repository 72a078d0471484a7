// Stand-in for the shared tax library's tax constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxConstant {

    /** Display names of the filing periods (taxlimit codes). */
    public static Map<String, String> getTaxLimitNameMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("month", ResManager.loadKDString("按月", "TaxConstant_0", "taxc-bdtaxr-common"));
        map.put("season", ResManager.loadKDString("按季", "TaxConstant_1", "taxc-bdtaxr-common"));
        map.put("halfyear", ResManager.loadKDString("按半年", "TaxConstant_2", "taxc-bdtaxr-common"));
        map.put("year", ResManager.loadKDString("按年", "TaxConstant_3", "taxc-bdtaxr-common"));
        map.put("times", ResManager.loadKDString("按次", "TaxConstant_4", "taxc-bdtaxr-common"));
        return map;
    }
}
