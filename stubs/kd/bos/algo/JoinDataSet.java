// Stand-in for the host platform's data set join (kd.bos): on(...) keys, select(...) columns, finish().
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** Columns by name ("name" or "name as alias"), looked up on the left side first, then the right. */
    public JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = null;
        return this;
    }

    /** Columns of the left side, then columns of the right side ("name" or "name as alias"). */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        List<int[]> sources = new ArrayList<>();
        if (leftFields == null) {
            leftFields = lm.getFieldNames();
            rightFields = rm.getFieldNames();
        }
        pick(leftFields, lm, rightFields == null ? rm : null, 0, names, types, sources);
        if (rightFields != null) {
            pick(rightFields, rm, null, 1, names, types, sources);
        }
        int[] lk = new int[keys.size()];
        int[] rk = new int[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            lk[i] = left.index(keys.get(i)[0]);
            rk[i] = right.index(keys.get(i)[1]);
        }
        Map<String, List<Object[]>> byKey = new HashMap<>();
        for (Object[] r : right.remaining()) {
            String key = key(r, rk);
            if (key != null) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.remaining()) {
            String key = key(l, lk);
            List<Object[]> matches = key == null ? null : byKey.get(key);
            if (matches == null || matches.isEmpty()) {
                if (type == JoinType.LEFT) {
                    out.add(combine(l, null, sources));
                }
                continue;
            }
            for (Object[] r : matches) {
                out.add(combine(l, r, sources));
            }
        }
        return new DataSet(RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0])), out);
    }

    private static void pick(String[] fields, RowMeta meta, RowMeta other, int side,
                             List<String> names, List<DataType> types, List<int[]> sources) {
        for (String item : fields) {
            String[] pa = item.trim().split("(?i)\\s+as\\s+");
            String name = pa[0].trim();
            int index = meta.getFieldIndex(name);
            int from = side;
            RowMeta m = meta;
            if (index < 0 && other != null) {
                index = other.getFieldIndex(name);
                from = 1;
                m = other;
            }
            if (index < 0) {
                throw new IllegalArgumentException("No field " + name + " to select in the join");
            }
            names.add(pa.length > 1 ? pa[1].trim() : name);
            types.add(m.getFields()[index].getDataType());
            sources.add(new int[]{from, index});
        }
    }

    private static Object[] combine(Object[] l, Object[] r, List<int[]> sources) {
        Object[] row = new Object[sources.size()];
        for (int i = 0; i < row.length; i++) {
            int[] s = sources.get(i);
            Object[] from = s[0] == 0 ? l : r;
            row[i] = from == null ? null : from[s[1]];
        }
        return row;
    }

    /** Join key of a row: numbers by value (so 1, 1L, "1" and 1.00 meet), dates by time, the rest as text. */
    private static String key(Object[] row, int[] indexes) {
        StringBuilder sb = new StringBuilder();
        for (int index : indexes) {
            Object v = row[index];
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v == null) {
                return null;
            }
            String s = v instanceof Date ? String.valueOf(((Date) v).getTime()) : v.toString().trim();
            if (v instanceof Number || s.matches("-?\\d+(\\.\\d+)?")) {
                s = new BigDecimal(s).stripTrailingZeros().toPlainString();
            }
            sb.append(s).append('\u0001');
        }
        return sb.toString();
    }
}
