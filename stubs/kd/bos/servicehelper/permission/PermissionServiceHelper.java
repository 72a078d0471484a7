// Stand-in for the host platform's permission service (kd.bos): permission items kept as rows of the in-memory store.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {
    /**
     * Adds a permission item to forms: each row is {form id, app id, entity id, new permission item id, ...}.
     * Each becomes a "perm_formpermitem" row (once); progress goes to processInfo.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> items, StringBuilder processInfo) {
        for (Object[] item : items) {
            boolean exists = false;
            for (DynamicObject row : MemoryStore.rows("perm_formpermitem")) {
                exists |= String.valueOf(item[0]).equals(row.getString("form")) && String.valueOf(item[3]).equals(row.getString("permitem"));
            }
            if (!exists) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_formpermitem");
                row.set("form", item[0]);
                row.set("app", item[1]);
                row.set("entity", item[2]);
                row.set("permitem", item[3]);
                MemoryStore.put("perm_formpermitem", row);
            }
            processInfo.append(item[0]).append(' ').append(item[3]).append(exists ? " already present" : " appended").append('\n');
        }
        return new PermResult(true);
    }
}
