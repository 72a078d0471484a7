// Stand-in for the host platform's flex (assistant dimensions) property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
    public FlexProp(String name) {
        super(name);
    }
}
