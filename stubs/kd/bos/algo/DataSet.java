// Stand-in for the host platform's data set (kd.bos): in-memory rows read once, with the operations callers use.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.devhost.MemoryStore;

/**
 * A cursor over rows: next() moves on, and a row read is gone. Operations (filter, join, union,
 * groupBy...) give a new data set of the rows not yet read and leave this one where it is.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** A data set of value rows with these column names; each column's type is read from its first value. */
    public static DataSet of(String[] names, List<Object[]> rows) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = DataType.StringType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    types[i] = typeOf(row[i]);
                    break;
                }
            }
        }
        return new DataSet(RowMetaFactory.createRowMeta(names, types), rows);
    }

    static DataType typeOf(Object v) {
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Number) {
            return DataType.LongType;
        }
        if (v instanceof Date) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more rows in the data set");
        }
        return new Row(rowMeta, rows.get(position++));
    }

    /** Reads the rows (they are gone from this data set afterwards, as with next()). */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        position = rows.size();
    }

    List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(position, rows.size()));
    }

    /** The rows not yet read, as a second data set; this one is left as it is. */
    public DataSet copy() {
        return new DataSet(rowMeta, remaining());
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    /** Rows for which the condition holds; names in the condition may be parameters (e.g. "id not in idSet"). */
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr.Node condition = Expr.parse(expression, rowMeta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : remaining()) {
            if (Expr.isTrue(condition.eval(new Row(rowMeta, values)))) {
                out.add(values);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet where(String expression) {
        return filter(expression, null);
    }

    /** Rows after the first start, at most count of them. */
    public DataSet limit(int start, int count) {
        List<Object[]> rest = remaining();
        int from = Math.min(start, rest.size());
        int to = Math.min(rest.size(), from + Math.max(count, 0));
        return new DataSet(rowMeta, new ArrayList<>(rest.subList(from, to)));
    }

    /** Sorted rows; each item is "field" or "field desc". */
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = remaining();
        Comparator<Object[]> comparator = null;
        for (String item : fields) {
            String[] words = item.trim().split("\\s+");
            int index = index(words[0]);
            Comparator<Object[]> c = (x, y) -> MemoryStore.compare(x[index], y[index]);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        if (comparator != null) {
            out.sort(comparator);
        }
        return new DataSet(rowMeta, out);
    }

    /** Rows of both data sets with this one's columns; the other's columns are matched by name. */
    public DataSet union(DataSet other) {
        List<Object[]> out = remaining();
        RowMeta otherMeta = other.getRowMeta();
        String[] names = rowMeta.getFieldNames();
        int[] map = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            map[i] = otherMeta.getFieldIndex(names[i]);
        }
        for (Object[] values : other.remaining()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = map[i] >= 0 ? values[map[i]] : null;
            }
            out.add(row);
        }
        return new DataSet(rowMeta, out);
    }

    /** A column computed for each row: a column name, a constant or an expression over columns. */
    public DataSet addField(String expression, String alias) {
        Expr.Node value = constant(expression);
        if (value == null) {
            value = Expr.parse(expression, rowMeta, null);
        }
        List<Object[]> out = new ArrayList<>();
        DataType type = null;
        for (Object[] values : remaining()) {
            Object[] row = Arrays.copyOf(values, values.length + 1);
            row[values.length] = value.eval(new Row(rowMeta, values));
            if (type == null && row[values.length] != null) {
                type = typeOf(row[values.length]);
            }
            out.add(row);
        }
        return new DataSet(withField(rowMeta, alias, type == null ? DataType.StringType : type), out);
    }

    private Expr.Node constant(String expression) {
        String s = expression.trim();
        if (rowMeta.getFieldIndex(s) >= 0 || s.matches("-?\\d+(\\.\\d+)?|'.*'")
                || s.contains(" ") || s.matches(".*[*/+()].*")) {
            return null;
        }
        // a text such as a date "2024-01-31" or a code is taken as it is, not as arithmetic
        return r -> s;
    }

    /** Empty columns with these names (names already present are left as they are). */
    public DataSet addNullField(String... names) {
        RowMeta meta = rowMeta;
        int added = 0;
        for (String name : names) {
            if (meta.getFieldIndex(name) < 0) {
                meta = withField(meta, name, DataType.StringType);
                added++;
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : remaining()) {
            out.add(Arrays.copyOf(values, values.length + added));
        }
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    int index(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + Arrays.toString(rowMeta.getFieldNames()));
        }
        return index;
    }

    /** The columns with one more, at the end. */
    private static RowMeta withField(RowMeta meta, String name, DataType type) {
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFields().length + 1);
        fields[fields.length - 1] = new Field(name, type);
        return new RowMeta(fields);
    }
}
