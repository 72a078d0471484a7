// Stand-in for the host platform's grouped data set (kd.bos): groupBy(fields), then sum/count, then finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.devhost.MemoryStore;

/**
 * Only sum and count are offered here; the platform's grouped data set also has max, min and avg.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    /** Sum of the column per group (empty values skipped), under the column's own name. */
    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    /** Number of rows per group with a value in the column, under the column's own name. */
    public GroupbyDataSet count(String field) {
        aggregates.add(new String[]{"count", field});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keys = new int[groupFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = source.index(groupFields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.remaining()) {
            List<Object> key = new ArrayList<>();
            for (int k : keys) {
                key.add(normal(row[k]));
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        if (groups.isEmpty() && keys.length == 0) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        int width = keys.length + aggregates.size();
        String[] names = new String[width];
        DataType[] types = new DataType[width];
        for (int i = 0; i < keys.length; i++) {
            names[i] = meta.getFields()[keys[i]].getName();
            types[i] = meta.getFields()[keys[i]].getDataType();
        }
        for (int j = 0; j < aggregates.size(); j++) {
            String[] a = aggregates.get(j);
            names[keys.length + j] = meta.getFields()[source.index(a[1])].getName();
            types[keys.length + j] = "count".equals(a[0]) || meta.getFields()[source.index(a[1])].getDataType() == DataType.LongType
                    ? DataType.LongType : DataType.BigDecimalType;
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            Object[] result = new Object[width];
            for (int i = 0; i < keys.length; i++) {
                result[i] = rows.get(0)[keys[i]];
            }
            for (int j = 0; j < aggregates.size(); j++) {
                String[] a = aggregates.get(j);
                int index = source.index(a[1]);
                long count = 0;
                BigDecimal sum = null;
                for (Object[] row : rows) {
                    Object v = row[index];
                    if (v == null || "".equals(v.toString().trim())) {
                        continue;
                    }
                    count++;
                    if ("sum".equals(a[0])) {
                        BigDecimal n = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
                        sum = sum == null ? n : sum.add(n);
                    }
                }
                if ("count".equals(a[0])) {
                    result[keys.length + j] = count;
                } else {
                    result[keys.length + j] = sum != null && types[keys.length + j] == DataType.LongType ? (Object) sum.longValue() : sum;
                }
            }
            out.add(result);
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), out);
    }

    /** Group key value: numbers by value, so 1 and 1.00 fall in one group. */
    private static Object normal(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return MemoryStore.key(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        return v;
    }
}
