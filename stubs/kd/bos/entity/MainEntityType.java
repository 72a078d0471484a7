// Stand-in for the host platform's main entity type (kd.bos).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The app the entity belongs to: the part of its name before the first "_". */
    public String getAppId() {
        // Here the app id is derived from the name, while the platform reads it from metadata.
        int cut = getName().indexOf('_');
        return cut > 0 ? getName().substring(0, cut) : getName();
    }
}
