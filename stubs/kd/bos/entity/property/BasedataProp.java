// Stand-in for the host platform's base-data reference property (kd.bos): names the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp(String name) {
        super(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
