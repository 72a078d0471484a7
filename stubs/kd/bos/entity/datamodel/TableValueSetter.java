// Stand-in for the host platform's batch entry filler (kd.bos): rows of field values about to fill an entry.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final String[] fields;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    /** Adds a row; values in the order of the fields given to the constructor. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < fields.length && i < values.length; i++) {
            row.put(fields[i], values[i]);
        }
        rows.add(row);
    }

    public int getCount() {
        return rows.size();
    }

    public Object get(String field, int rowIndex) {
        return rows.get(rowIndex).get(field);
    }

    public void set(String field, Object value, int rowIndex) {
        rows.get(rowIndex).put(field, value);
    }
}
