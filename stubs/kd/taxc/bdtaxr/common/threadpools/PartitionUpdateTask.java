// Stand-in for the shared tax library's batched update task (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes changed rows back to the store, 1000 rows per part. */
public class PartitionUpdateTask extends Task<List<DynamicObject>> {
    private static final int PART_SIZE = 1000;
    private final List<DynamicObject> rows;

    public PartitionUpdateTask(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(rows, PART_SIZE);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> part) {
        SaveServiceHelper.update(part.toArray(new DynamicObject[0]));
        return part;
    }
}
