// Stand-in for the host platform's save service (kd.bos): writes rows into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] rows) {
        DynamicObject[] saved = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            saved[i] = MemoryStore.put(rows[i].getDataEntityType().getName(), rows[i]);
        }
        return saved;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        save(new DynamicObject[]{row});
    }
}
