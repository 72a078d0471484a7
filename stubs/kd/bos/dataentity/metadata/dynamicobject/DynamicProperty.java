// Stand-in for the host platform's dynamic property (kd.bos): a named property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private Object defaultValue;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The property's caption: here, its name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    /** The property's database column: "f" and its name. */
    public String getAlias() {
        // The platform gives the column name set in the metadata, which need not follow this
        // pattern.
        return "f" + name;
    }

    /** The type of the values that the store holds under this property. */
    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    /** The value a new row of the entity takes for this property (its metadata's default), or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
