// Stand-in for the shared tax library's JSON helper (kd.taxc.bdtaxr): working replacement written from the project's callers (fastjson).
package kd.taxc.bdtaxr.common.util.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {

    /** The value as JSON text (dates as yyyy-MM-dd HH:mm:ss); null gives null. */
    public static String toJson(Object value) {
        if (value == null) {
            return null;
        }
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * Parses JSON text into the given type; blank text gives null. A Map comes back as plain
     * collections (objects as LinkedHashMap, arrays as ArrayList, in text order), as callers cast them.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        if (type == Map.class || type == HashMap.class || type == LinkedHashMap.class) {
            return (T) plain(JSON.parseObject(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
