// Stand-in for the shared tax library's row copy helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {

    /** Copies every field value but the entries (id included) from source to target. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Copies every field value but the id from source to target (the target keeps its own id, or
     * gets one when saved); entry rows are copied as new rows, without their ids.
     */
    public static void copyDynamicObjectWithoutEntityid(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if ("id".equals(e.getKey())) {
                continue;
            }
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyDynamicObjectWithoutEntityid(row, rows.addNew());
                }
            } else {
                target.set(e.getKey(), value);
            }
        }
    }
}
