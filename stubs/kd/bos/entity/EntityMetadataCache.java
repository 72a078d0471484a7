// Stand-in for the host platform's metadata cache (kd.bos): entity types come from the in-memory store.
package kd.bos.entity;

import kd.bos.devhost.MemoryStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return MemoryStore.type(entityName);
    }
}
