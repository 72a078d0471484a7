// Stand-in for the host platform's entity type (kd.bos): its name, and the properties and entries its rows hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    /** The property with this name, here or on one of the entries (its parent is then the entry type). */
    public DynamicProperty findProperty(String key) {
        DynamicProperty property = getProperty(key);
        for (DynamicObjectType entry : entries.values()) {
            if (property != null) {
                break;
            }
            property = entry.findProperty(key);
        }
        return property;
    }

    public boolean isEntry(String key) {
        return entries.containsKey(key);
    }

    public DynamicObjectType entryType(String key) {
        return entries.computeIfAbsent(key, EntryType::new);
    }

    /** Declares a property as the form's metadata defines it (e.g. a combo field with its items); for the host runner. */
    public void declare(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public void learn(String key, Object value) {
        if (key.indexOf('.') < 0) {
            DynamicProperty property = properties.computeIfAbsent(key, k -> value instanceof DynamicObjectCollection
                    ? new kd.bos.entity.property.EntryProp(k) : new DynamicProperty(k));
            if (property.getParent() == null) {
                property.setParent(this);
            }
            if (value != null && property.getPropertyType() == Object.class) {
                property.setPropertyType(value.getClass());
            }
        }
        if (value instanceof DynamicObjectCollection) {
            entryType(key);
        }
    }
}
