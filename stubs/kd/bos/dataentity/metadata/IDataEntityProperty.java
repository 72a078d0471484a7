// Stand-in for the host platform's property description (kd.bos).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    /** The entity or entry type that holds this property. */
    IDataEntityType getParent();

    LocaleString getDisplayName();
}
