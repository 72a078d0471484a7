// Stand-in for the shared tax library's JSON helper (kd.taxc.bdtaxr): working replacement written from the project's callers (fastjson).
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {

    /** The value as JSON text (dates as yyyy-MM-dd HH:mm:ss); null gives null. */
    public static String toJson(Object value) {
        if (value == null) {
            return null;
        }
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Parses JSON text into the given type; blank text gives null. */
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, type);
    }
}
