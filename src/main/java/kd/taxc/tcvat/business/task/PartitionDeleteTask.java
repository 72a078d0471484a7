/*
 * Deletes records of an entity in chunks. The constructor copies the ID list, getValue splits that
 * copy into partitions of 3000 IDs, and executor deletes the records whose given property is in
 * one partition. For example, 7000 IDs give chunks of 3000, 3000 and 1000.
 */
package kd.taxc.tcvat.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionDeleteTask extends Task<List<Long>> {
    private List<Long> list;
    private String entityName;
    private String property;

    public PartitionDeleteTask(String entityName, String property, List<Long> list) {
        this.entityName = entityName;
        this.property = property;
        this.list = new ArrayList<>(list);
    }

    public List<List<Long>> getValue() {
        return Lists.partition(list, 3000);
    }

    @Override
    public List<Long> executor(List<Long> ex) {
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter(property, "in", ex)});
        return null;
    }
}
