// Stand-in for the host platform's simple-value property (kd.bos): a named property with a value type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        // The defaultValue argument is dropped here, so getDefaultValue stays null; the platform
        // keeps it as the property's default.
        setPropertyType(propertyType);
    }
}
