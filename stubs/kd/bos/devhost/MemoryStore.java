// Host stand-in only: the in-memory store of rows by entity name that the data-service stand-ins read and write.
package kd.bos.devhost;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * Holds rows in static maps keyed by table name and by id, changed only under the class lock, with
 * new ids drawn from one counter that starts at 1,000,000. An entity name first resolves to a
 * table through an alias or the host's description, so a list form and its base form share rows.
 * Saving stores a copy with any missing ids filled in and appends a change line. Loading and
 * querying copy rows out, keep those that pass the QFilter objects, and give one output row per
 * entry row, as a left join would. Snapshot and restore bracket a transaction that may roll back.
 */
public final class MemoryStore {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<Object, DynamicObject> BY_ID = new LinkedHashMap<>();
    private static final Map<Object, String> ID_ENTITY = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final List<String> CHANGES = new ArrayList<>();
    /** Form entities that read and write another entity's table (a query or list form over it). */
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    private MemoryStore() {
    }

    /** Empties the store, and the H2 database of the route "taxc" that data files fill ("_sql"). */
    public static synchronized void clear() {
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("taxc"), "DROP ALL OBJECTS", null);
        CHANGES.clear();
        TYPES.clear();
        ROWS.clear();
        BY_ID.clear();
        ID_ENTITY.clear();
        ALIASES.clear();
    }

    /** Makes the entity a name for the table's rows (data files: "_alias": {"entity": "table"}; descriptions: "table"). */
    public static synchronized void alias(String entity, String table) {
        ALIASES.put(entity, table);
    }

    private static String table(String entity) {
        // a query or list entity over another entity's table, as its description's "table" gives it (the host's metadata)
        return ALIASES.computeIfAbsent(entity, e -> {
            com.alibaba.fastjson.JSONObject described = HostRunner.describedOrNull(e);
            return described != null && described.getString("table") != null ? described.getString("table") : e;
        });
    }

    /** "saved ENTITY ROW" and "deleted ENTITY ID" lines since the runner last read them. */
    public static synchronized List<String> changes() {
        return CHANGES;
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(table(entity));
        if (type == null) {
            type = new MainEntityType(table(entity));
            TYPES.put(table(entity), type);
            // its metadata: the fields of the form of the same name
            HostRunner.declareFields(table(entity), type);
        }
        return type;
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** The stored row with this id, in any entity (ids are unique across the store), or null. */
    public static synchronized DynamicObject find(Object id) {
        return id == null ? null : BY_ID.get(key(id));
    }

    /** The first stored row with this number, in any entity, or null. */
    public static synchronized DynamicObject findByNumber(Object number) {
        return number == null ? null : BY_ID.values().stream().filter(row -> row.containsProperty("number")
                && number.equals(row.get("number"))).findFirst().orElse(null);
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> map = ROWS.get(table(entity));
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    /** Stores a copy of the row (new ids for the row and its entry rows where missing) and returns it. */
    public static synchronized DynamicObject put(String entity, DynamicObject row) {
        entity = table(entity);
        if (row.getPkValue() == null || key(row.getPkValue()).equals(0L)) {
            row.set("id", nextId());
        }
        fillEntryIds(row);
        DynamicObject copy = copy(row, type(entity));
        ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(row.getPkValue()), copy);
        Object id = key(row.getPkValue());
        ID_ENTITY.putIfAbsent(id, entity);
        if (entity.equals(ID_ENTITY.get(id))) {
            // an id shared by rows of two entities (a tax org and its org) refers to the first one stored
            BY_ID.put(id, copy);
        }
        CHANGES.add("saved " + entity + " " + copy.values());
        return copy;
    }

    public static synchronized boolean remove(String entity, Object id) {
        entity = table(entity);
        Map<Object, DynamicObject> map = ROWS.get(entity);
        if (entity.equals(ID_ENTITY.get(key(id)))) {
            BY_ID.remove(key(id));
            ID_ENTITY.remove(key(id));
        }
        boolean removed = map != null && map.remove(key(id)) != null;
        if (removed) {
            CHANGES.add("deleted " + entity + " " + id);
        }
        return removed;
    }

    /** The stored rows as they are now, for a transaction that may roll back (restore). */
    public static synchronized Object[] snapshot() {
        Map<String, Map<Object, DynamicObject>> rows = new LinkedHashMap<>();
        ROWS.forEach((entity, map) -> rows.put(entity, new LinkedHashMap<>(map)));
        return new Object[] {rows, new LinkedHashMap<>(BY_ID), new LinkedHashMap<>(ID_ENTITY), CHANGES.size()};
    }

    /** A rollback: the stored rows become those of the snapshot, and what was saved or deleted since is not reported. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object[] snapshot) {
        ROWS.clear();
        ROWS.putAll((Map<String, Map<Object, DynamicObject>>) snapshot[0]);
        BY_ID.clear();
        BY_ID.putAll((Map<Object, DynamicObject>) snapshot[1]);
        ID_ENTITY.clear();
        ID_ENTITY.putAll((Map<Object, String>) snapshot[2]);
        CHANGES.subList((Integer) snapshot[3], CHANGES.size()).clear();
    }

    private static void fillEntryIds(DynamicObject row) {
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (entry.values().get("id") == null || key(entry.getPkValue()).equals(0L)) {
                        entry.set("id", nextId());
                    }
                    fillEntryIds(entry);
                }
            }
        }
    }

    /** A deep copy of a row: entries are copied, references are shared. */
    public static DynamicObject copy(DynamicObject row, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection col = new DynamicObjectCollection(type.entryType(e.getKey()), copy);
                for (DynamicObject entry : src) {
                    col.add(copy(entry, col.getDynamicObjectType()));
                }
                v = col;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** The stored rows of an entity that pass all filters, as copies. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (test(row, filters)) {
                list.add(referenced(copy(row, type(entity))));
            }
        }
        return list;
    }

    /** A loaded row: an id saved in a declared basedata field loads as the stored row of that id, as the host loads it. */
    private static DynamicObject referenced(DynamicObject row) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.values().get(p.getName());
            DynamicObject referenced = p instanceof kd.bos.entity.property.BasedataProp && v != null && !(v instanceof DynamicObject) ? find(v) : null;
            if (referenced != null) {
                row.values().put(p.getName(), referenced);
            }
        }
        return row;
    }

    public static boolean test(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flat query rows: one row per stored row, or per entry row where a selected field or a filter runs
     * through an entry; keys are the selected fields ("path" or "path as alias").
     */
    public static synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<String[]> fields = parseFields(selectFields);
        List<DynamicObject> matched = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            for (DynamicObject view : views(row, fields, filters)) {
                if (test(view, filters)) {
                    matched.add(view);
                }
            }
        }
        boolean aggregate = false;
        for (String[] f : fields) {
            aggregate |= Expr.isAggregate(f[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        if (aggregate) {
            List<java.util.function.Function<String, Object>> group = new ArrayList<>();
            for (DynamicObject view : matched) {
                group.add(path -> plain(value(view, path)));
            }
            DynamicObject out = new DynamicObject(null);
            for (String[] f : fields) {
                out.set(f[1], Expr.evalGroup(f[0], group));
            }
            result.add(out);
            return result;
        }
        List<DynamicObject[]> pairs = new ArrayList<>();
        // the query rows share one type whose properties are the selected fields (code lists them from it)
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity);
        for (DynamicObject view : matched) {
            DynamicObject out = new DynamicObject(rowType);
            for (String[] f : fields) {
                if (out.values().containsKey(f[1])) {
                    // a name selected twice keeps its first selection
                    continue;
                }
                out.set(f[1], Expr.isExpression(f[0]) ? Expr.eval(f[0], path -> plain(value(view, path))) : plain(value(view, f[0])));
            }
            pairs.add(new DynamicObject[]{out, view});
        }
        // the order may name a selected alias or any field of the row, selected or not
        sortBy(pairs, orderBys, (pair, field) -> pair[0].values().containsKey(field)
                ? pair[0].values().get(field) : plain(value(pair[1], field)));
        for (DynamicObject[] pair : pairs) {
            result.add(pair[0]);
        }
        return result;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<DynamicObject> views(DynamicObject row, List<String[]> fields, QFilter[] filters) {
        String entry = null;
        List<String> paths = new ArrayList<>();
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, paths);
            }
        }
        for (String p : paths) {
            int dot = p.indexOf('.');
            if (dot > 0 && row.values().get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = p.substring(0, dot);
                break;
            }
        }
        if (entry == null) {
            return Collections.singletonList(row);
        }
        List<DynamicObject> views = new ArrayList<>();
        DynamicObjectCollection entries = (DynamicObjectCollection) row.values().get(entry);
        if (entries.isEmpty()) {
            // as a left join: the row stays, its entry fields are empty
            return Collections.singletonList(row);
        }
        for (DynamicObject e : entries) {
            DynamicObject view = new DynamicObject(row.getDataEntityType());
            view.values().putAll(row.values());
            DynamicObjectCollection one = new DynamicObjectCollection(entries.getDynamicObjectType(), view);
            one.add(e);
            view.values().put(entry, one);
            views.add(view);
        }
        return views;
    }

    private static void collect(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        if (f.getProperty() != null) {
            paths.add(f.getProperty());
        }
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            collect(nest.getFilter(), paths);
        }
    }

    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < selectFields.length(); i++) {
            char c = selectFields.charAt(i);
            depth += c == '(' ? 1 : (c == ')' ? -1 : 0);
            if (c == ',' && depth == 0) {
                parts.add(selectFields.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(selectFields.substring(start));
        for (String part : parts) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] pa = s.split("(?i)\\s+as\\s+");
            if (pa.length == 1 && s.matches("[A-Za-z_][A-Za-z0-9_.]*\\s+[A-Za-z_][A-Za-z0-9_]*")) {
                pa = s.split("\\s+");
            }
            fields.add(new String[]{pa[0].trim(), pa.length > 1 ? pa[1].trim() : pa[0].trim()});
        }
        return fields;
    }

    /** The first value along a dotted path (through references and entries), or null. */
    public static Object value(DynamicObject row, String path) {
        List<Object> values = values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** All values along a dotted path: an entry on the way gives one value per entry row. */
    public static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        if (current == null) {
            out.add(null);
            return out;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                out.addAll(values(row, path));
            }
            return out;
        }
        if (!(current instanceof DynamicObject)) {
            current = find(current);
            if (current == null) {
                out.add(null);
                return out;
            }
        }
        DynamicObject row = (DynamicObject) current;
        if (row.values().containsKey(path)) {
            out.add(row.values().get(path));
            return out;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(row.values().get(path));
            return out;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object next = row.values().get(head);
        if ("id".equals(rest) && next != null && !(next instanceof DynamicObject) && !(next instanceof DynamicObjectCollection)) {
            out.add(next);
            return out;
        }
        return values(next, rest);
    }

    public static boolean matches(DynamicObject row, String property, String cp, Object expected) {
        if (property != null && property.matches("-?\\d+")) {
            return matchOne(Long.parseLong(property), cp, expected);
        }
        List<Object> actuals = values(row, property);
        if (actuals.isEmpty()) {
            // a path through an empty entry: one empty value, as a left join gives
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (matchOne(actual, cp, expected)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchOne(Object actual, String cp, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        if (isEmpty(actual) && (expected instanceof Number || expected instanceof Boolean)) {
            // a field not stored reads as its column default: 0 for numbers and references, false for flags
            actual = expected instanceof Number ? (Object) 0L : Boolean.FALSE;
        }
        switch (cp == null ? "=" : cp) {
            case "is null":
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return actual != null && !"".equals(actual.toString().trim());
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return actual != null && like(actual.toString(), expected.toString());
            case "not like":
                return actual == null || !like(actual.toString(), expected.toString());
            case "!=":
            case "<>":
                return compare(actual, expected) != 0;
            case ">":
                return actual != null && compare(actual, expected) > 0;
            case ">=":
                return actual != null && compare(actual, expected) >= 0;
            case "<":
                return actual != null && compare(actual, expected) < 0;
            case "<=":
                return actual != null && compare(actual, expected) <= 0;
            default:
                return compare(actual, expected) == 0;
        }
    }

    /** SQL like: % any text, _ one character, every other character as itself. */
    public static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.DOTALL).matcher(value).matches();
    }

    private static boolean isEmpty(Object v) {
        return v == null || v == QEmptyValue.value || "".equals(v.toString().trim());
    }

    private static boolean in(Object actual, Object expected) {
        Collection<?> list;
        if (expected instanceof Collection) {
            list = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            list = Arrays.asList((Object[]) expected);
        } else if (expected instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) expected) {
                l.add(x);
            }
            list = l;
        } else {
            list = Collections.singletonList(expected);
        }
        for (Object e : list) {
            if (compare(actual, e) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares two values the way the database would: numbers by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (b == QEmptyValue.value) {
            b = null;
        }
        if (isEmpty(a) && (b instanceof Number || b instanceof Boolean)) {
            a = b instanceof Number ? (Object) 0L : Boolean.FALSE;
        } else if (isEmpty(b) && (a instanceof Number || a instanceof Boolean)) {
            b = a instanceof Number ? (Object) 0L : Boolean.FALSE;
        }
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a.toString());
            boolean bEmpty = b == null || "".equals(b.toString());
            return aEmpty && bEmpty ? 0 : (aEmpty ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date || (dateText(a) && dateText(b))) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean dateText(Object v) {
        return v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                if (s.length() == pattern.length()) {
                    return format.parse(s);
                }
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    public static void sort(List<DynamicObject> rows, String orderBys) {
        sortBy(rows, orderBys, MemoryStore::value);
    }

    private static <T> void sortBy(List<T> rows, String orderBys, java.util.function.BiFunction<T, String, Object> key) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return;
        }
        Comparator<T> comparator = null;
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<T> c = (x, y) -> compare(key.apply(x, field), key.apply(y, field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        rows.sort(comparator);
    }
}
