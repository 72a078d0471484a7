// Stand-in for the host platform's query filter (kd.bos): a condition with nested and/or filters, evaluated on rows of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /**
     * Only "1=1", "1=0" and "property operator value" are read in this stub, split on spaces into
     * at most three words, with only the first parameter used. For example, QFilter.of("status =
     * ?", "C") gives the parts "status", "=" and "?", and then takes "C" as the value. The
     * platform's parser reads whole expressions.
     */
    public static QFilter of(String expression, Object... params) {
        String expr = expression.trim();
        if (expr.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        if (expr.replace(" ", "").equals("1=0")) {
            return new QFilter("1", "=", 0);
        }
        String[] parts = expr.split("\\s+", 3);
        Object val = params.length > 0 ? params[0] : (parts.length > 2 ? parts[2] : null);
        return new QFilter(parts[0], parts.length > 1 ? parts[1] : "=", val);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Splits an and-chain into its single conditions (a filter with "or" nests stays whole). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                return new QFilter[]{this};
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            parts.addAll(java.util.Arrays.asList(nest.getFilter().recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest nest : nests) {
            list.add(nest);
            if (recursive) {
                list.addAll(nest.getFilter().getNests(true));
            }
        }
        return list;
    }

    /** Evaluates this filter with its nests on a row: "and" binds tighter than "or", as in SQL. */
    public boolean test(DynamicObject row) {
        boolean result = false;
        boolean group = MemoryStore.matches(row, property, cp, value);
        for (QFilterNest nest : nests) {
            boolean next = nest.getFilter().test(row);
            if ("or".equals(nest.getOp())) {
                result = result || group;
                group = next;
            } else {
                group = group && next;
            }
        }
        return result || group;
    }

    /** SQL-like text: text and dates quoted, lists in brackets, nests in parentheses. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (property != null) {
            sb.append(property).append(' ').append(cp);
            if (!cp.endsWith("null")) {
                sb.append(' ').append(literal(value));
            }
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof java.util.Collection || v instanceof Object[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (java.util.Collection<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(item));
            }
            return sb.append(')').toString();
        }
        if (v instanceof java.util.Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) + "'";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return v == null || v == QEmptyValue.value ? "null" : "'" + v.toString().replace("'", "''") + "'";
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
