// Stand-in for the shared tax library's table/map converter (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class MapToTableUtils {

    /**
     * Flattens table rows into "table#row#field" keys, e.g. "tcvat_zlb_zzsybnsr_ybhz#5#ybxm". The row
     * is the row's ewblxh when it has one, else its 1-based position. Values become text (numbers
     * plain, dates yyyy-MM-dd, references their id); null values and entry collections are left out.
     * The declaration type does not change the keys.
     */
    public static Map<String, String> tableToMap(Map<String, DynamicObjectCollection> tables, String type) {
        Map<String, String> result = new HashMap<>();
        if (tables == null) {
            return result;
        }
        for (Map.Entry<String, DynamicObjectCollection> table : tables.entrySet()) {
            if (table.getValue() == null || table.getValue().isEmpty()) {
                continue;
            }
            String[] fields = MetadataUtil.getAllFieldToQuery(table.getKey()).split(",");
            int index = 0;
            for (DynamicObject row : table.getValue()) {
                index++;
                Object ewblxh = row.get("ewblxh");
                String rowKey = ewblxh == null || String.valueOf(ewblxh).isEmpty() ? String.valueOf(index) : String.valueOf(ewblxh);
                for (String field : fields) {
                    String text = toText(field.isEmpty() ? null : row.get(field));
                    if (text != null) {
                        result.put(table.getKey() + "#" + rowKey + "#" + field, text);
                    }
                }
            }
        }
        return result;
    }

    private static String toText(Object value) {
        if (value == null || value instanceof Collection) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        return String.valueOf(value);
    }
}
