// Stand-in for the host platform's row cloner (kd.bos): deep copies of rows, optionally without their ids.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.devhost.MemoryStore;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        // onlyDbProperty is ignored here, so every property is copied; on the platform, true
        // copies only the properties stored in the database.
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A deep copy of the row (entries copied, references shared); ids cleared if asked, so it saves as a new row. */
    public Object clone(DynamicObject row) {
        DynamicObject copy = MemoryStore.copy(row, row.getDataEntityType());
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject row) {
        row.values().remove("id");
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) e.getValue()) {
                    clearIds(entry);
                }
            }
        }
    }
}
