// Stand-in for the host platform's data set row (kd.bos): values by column name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.devhost.MemoryStore;

/**
 * Reads values only through get, getString, getBigDecimal, getLong and getDate; the platform's Row
 * also has typed getters such as getInteger and getBoolean.
 */
public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + Arrays.toString(rowMeta.getFieldNames()));
        }
        return values[index];
    }

    public String getString(String field) {
        Object v = get(field);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    /** Null is read as zero, as a decimal column with its default. */
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || "".equals(v.toString().trim())) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || "".equals(v.toString().trim())) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public Date getDate(String field) {
        return MemoryStore.toDate(get(field));
    }

    Object[] values() {
        return values;
    }
}
