/*
 * Saves result records in bulk: getValue cuts the copied list into groups of at most 3000, and
 * executor saves one group per call and returns an empty list.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private List<DynamicObject> list;

    public PartitionSaveTask(List<DynamicObject> list) {
        // Copied so that later changes to the caller's list do not alter the partitions.
        this.list = new ArrayList<>(list);
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(list,3000);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> ex) {
        SaveServiceHelper.save(ex.toArray(new DynamicObject[0]));
        return Collections.emptyList();
    }
}
