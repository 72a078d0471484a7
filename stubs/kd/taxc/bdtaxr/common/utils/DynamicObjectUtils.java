// Stand-in for the shared tax library's DynamicObject helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {

    /** Each row as a map of its property values (property name to value), in row order. */
    public static List<Map<String, Object>> dynamicObjects2ListMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (rows == null) {
            return list;
        }
        for (DynamicObject row : rows) {
            list.add(new LinkedHashMap<>(row.values()));
        }
        return list;
    }
}
