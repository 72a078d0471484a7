// Stand-in for the shared tax library's list helpers (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class KdToolUtils {

    /**
     * The rows sorted by thenField (ascending, nulls first), and rows with equal thenField by the
     * position of their field value in order (values not listed go last). A reference value is
     * matched by its id, number or name.
     */
    public static DynamicObjectCollection customSortList(String field, List<String> order, String thenField,
            DynamicObjectCollection rows) {
        List<DynamicObject> sorted = new ArrayList<>(rows);
        Comparator<DynamicObject> byThen = (a, b) -> compare(a.get(thenField), b.get(thenField));
        sorted.sort(byThen.thenComparingInt(row -> position(order, row.get(field))));
        DynamicObjectCollection result = new DynamicObjectCollection(rows.getDynamicObjectType(), rows.getParent());
        result.addAll(sorted);
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int position(List<String> order, Object value) {
        List<String> keys = new ArrayList<>();
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            keys.add(String.valueOf(d.getPkValue()));
            if (d.containsProperty("number")) {
                keys.add(d.getString("number"));
            }
            if (d.containsProperty("name")) {
                keys.add(d.getString("name"));
            }
        } else if (value != null) {
            keys.add(String.valueOf(value));
        }
        for (String key : keys) {
            int i = order == null ? -1 : order.indexOf(key);
            if (i >= 0) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
}
