// Stand-in for the host platform's metadata service (kd.bos): entity types come from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.devhost.MemoryStore;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
