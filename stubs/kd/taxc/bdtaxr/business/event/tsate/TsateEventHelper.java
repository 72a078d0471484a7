// Stand-in for the shared tax library's tax-bureau event helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.event.tsate;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class TsateEventHelper {

    /**
     * The trigger that a tax-bureau initial-data download fires when it reaches the given point:
     * a JSON text {"event": ..., "point": ..., "key": ...}, e.g. event "qcxz_preinit", point
     * "point(executestatus:2,3)" and the caller's unique key (org_type_start_end).
     */
    public static String getQcDownloadTriggerInfo(String eventNumber, String point, String customKey) {
        Map<String, String> trigger = new LinkedHashMap<>();
        trigger.put("event", eventNumber);
        trigger.put("point", point);
        trigger.put("key", customKey);
        return JSON.toJSONString(trigger);
    }
}
