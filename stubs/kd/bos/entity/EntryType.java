// Stand-in for the host platform's entry (grid rows) entity type (kd.bos).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
