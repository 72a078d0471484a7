// Stand-in for the host platform's entry (grid rows) property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    public EntryProp(String name) {
        super(name);
    }
}
