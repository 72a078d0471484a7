// Stand-in for the host platform's entity type description (kd.bos).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
