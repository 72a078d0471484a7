// Stand-in for the shared tax library's batched save task (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

/** Saves rows (a copy of the given list) in batches of at most 3000 per save call. */
public class PartitionSaveTask extends Task<List<DynamicObject>> {
    private static final int BATCH = 3000;
    private final List<DynamicObject> list;

    public PartitionSaveTask(List<DynamicObject> list) {
        this.list = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(list, BATCH);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> batch) {
        if (!batch.isEmpty()) {
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
        return Collections.emptyList();
    }
}
