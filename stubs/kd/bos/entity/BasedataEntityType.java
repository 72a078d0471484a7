// Stand-in for the host platform's base-data entity type (kd.bos): a main entity with a name property.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /**
     * The name property is always "name" here, while the platform takes it from the entity's
     * metadata.
     */
    public String getNameProperty() {
        return "name";
    }
}
