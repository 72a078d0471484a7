// Stand-in for the host platform's entity type (kd.bos).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private final Set<String> entryKeys = new LinkedHashSet<>();

    public EntityType(String name) {
        super(name);
    }

    /** Notes the entry's name, so getAllEntities can list the entries. */
    @Override
    public DynamicObjectType entryType(String key) {
        entryKeys.add(key);
        return super.entryType(key);
    }

    /** This type and its entry types (nested ones included), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (String key : entryKeys) {
            DynamicObjectType type = entryType(key);
            if (type instanceof EntityType) {
                all.put(key, (EntityType) type);
                all.putAll(((EntityType) type).getAllEntities());
            }
        }
        return all;
    }

    /** The fields of this type's own rows (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!isEntry(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The fields of this type and of all its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> f : type.getFields().entrySet()) {
                fields.putIfAbsent(f.getKey(), f.getValue());
            }
        }
        return fields;
    }

    /** The table name: "t_" + the entity name. */
    public String getAlias() {
        // Here the table name is only derived from the entity name, while the platform reads the
        // table name from the entity's metadata.
        return "t_" + getName();
    }
}
