// Stand-in for the shared tax library's report cell writer (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Writes report cells ("table#row#field" -> value, as MapToTableUtils.tableToMap gives them) back
 * to the declaration they came from. The declaration is the header row (mainEntity#1#id); each
 * other table's row is its row with that sbbid and ewblxh = row (made when missing).
 */
public class DataSaveService {

    public static void mapToTable(String mainEntity, Map<String, String> cells) {
        if (cells == null || cells.isEmpty()) {
            return;
        }
        String mainId = cells.get(mainEntity + "#1#id");
        if (mainId == null || mainId.isEmpty()) {
            return;
        }
        Map<String, Map<String, Map<String, String>>> tables = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] key = cell.getKey().split("#");
            if (key.length != 3) {
                continue;
            }
            tables.computeIfAbsent(key[0], k -> new LinkedHashMap<>())
                    .computeIfAbsent(key[1], k -> new LinkedHashMap<>()).put(key[2], cell.getValue());
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> table : tables.entrySet()) {
            boolean main = table.getKey().equals(mainEntity);
            QFilter filter = main ? new QFilter("id", "=", Long.parseLong(mainId)) : new QFilter("sbbid", "=", mainId);
            DynamicObject[] rows = BusinessDataServiceHelper.load(table.getKey(), "id", new QFilter[]{filter});
            for (Map.Entry<String, Map<String, String>> rowCells : table.getValue().entrySet()) {
                DynamicObject row = main ? (rows.length == 0 ? null : rows[0]) : findRow(rows, rowCells.getKey());
                if (row == null) {
                    if (main) {
                        continue;
                    }
                    row = BusinessDataServiceHelper.newDynamicObject(table.getKey());
                    row.set("sbbid", mainId);
                    row.set("ewblxh", rowCells.getKey());
                }
                for (Map.Entry<String, String> cell : rowCells.getValue().entrySet()) {
                    String field = cell.getKey();
                    if (!"id".equals(field) && !"sbbid".equals(field) && !"ewblxh".equals(field)) {
                        row.set(field, convert(row.get(field), cell.getValue()));
                    }
                }
                changed.add(row);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** The row with this ewblxh, else (no row has an ewblxh) the row at that 1-based position. */
    private static DynamicObject findRow(DynamicObject[] rows, String rowKey) {
        for (DynamicObject row : rows) {
            if (rowKey.equals(row.getString("ewblxh"))) {
                return row;
            }
        }
        if (rowKey.matches("\\d+")) {
            int index = Integer.parseInt(rowKey) - 1;
            if (index >= 0 && index < rows.length && (rows[index].getString("ewblxh") == null
                    || rows[index].getString("ewblxh").isEmpty())) {
                return rows[index];
            }
        }
        return null;
    }

    /** The text as the kind of value the field holds (number, date, flag); numeric text for a new field becomes a number. */
    private static Object convert(Object old, String text) {
        if (text == null) {
            return null;
        }
        if (old instanceof Date) {
            return DateUtils.stringToDateInAnyFormat(text);
        }
        if (old instanceof Boolean) {
            return Boolean.valueOf(text);
        }
        if (old instanceof DynamicObject) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
        }
        if (old instanceof String) {
            return text;
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(text);
        }
        return text;
    }
}
