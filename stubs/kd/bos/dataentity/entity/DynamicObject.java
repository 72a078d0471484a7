// Stand-in for the host platform's data row (kd.bos): property values held by key, entries and references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.MemoryStore;

/**
 * Keeps a row's values in a map keyed by property name, starting from its type's default values.
 * get follows a dotted path through a held reference or MemoryStore.find, then tries the key
 * ignoring case, then gives a reference's id under "ref_id", and on first read of an entry it
 * creates and stores an empty collection. set stores the value and lets the type learn the key.
 * The typed getters turn null or an empty text into zero, false or null, getString and getLong
 * read a reference as its id, and getPkValue gives 0L when no "id" is held.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            // a new row takes the defaults of its entity's properties
            type.getProperties().forEach(p -> {
                if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                    values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
                }
            });
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The row that holds this entry row, or null for a top-level row. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> values() {
        return values;
    }

    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            DynamicObject ref = head instanceof DynamicObject ? (DynamicObject) head : MemoryStore.find(head);
            return ref == null ? null : ref.get(key.substring(dot + 1));
        }
        Object v = values.get(key);
        if (v == null && !values.containsKey(key)) {
            // the host matches a property name whatever its case (a row's "taxpayertype" read as "taxPayerType")
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
        }
        if (v == null && key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) != null) {
            // a reference's id, as the host gives it under "ref_id"
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        if (v == null && type != null && type.isEntry(key)) {
            DynamicObjectCollection col = new DynamicObjectCollection(type.entryType(key), this);
            values.put(key, col);
            return col;
        }
        return v;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String key, Object value) {
        values.put(key, value);
        if (type != null) {
            type.learn(key, value);
        }
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || (type != null && type.getProperty(key) != null);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public String getString(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        return MemoryStore.toDate(v);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : MemoryStore.find(v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            DynamicObjectCollection col = new DynamicObjectCollection(type == null ? null : type.entryType(key), this);
            if (type != null) {
                // an entry of the entity's metadata, also when no stored row has rows of it yet
                type.learn(key, col);
            }
            values.put(key, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
