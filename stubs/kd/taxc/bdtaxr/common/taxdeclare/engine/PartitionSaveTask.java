// Stand-in for the shared tax library's batched save task (kd.taxc.bdtaxr): the project's own batched save task under the library's name.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Saves rows in batches of at most 3000 per save call, as the project's PartitionSaveTask does. */
public class PartitionSaveTask extends kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask {
    public PartitionSaveTask(List<DynamicObject> list) {
        super(list);
    }
}
