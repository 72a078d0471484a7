// Stand-in for the host platform's delete service (kd.bos): removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.devhost.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : MemoryStore.load(entity, filters)) {
            if (MemoryStore.remove(entity, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.remove(type.getName(), pk);
        }
    }
}
