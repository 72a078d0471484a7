/*
 * Runs the "zzsybnsr_ybhz" engine task groups one after another on a dedicated pool. It waits for
 * all tasks of a group before starting the next, and finally runs the additional-deduction engine
 * once.
 */
package kd.taxc.tcvat.business.service.engine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;

public class YbhzEngineUtils {

    /**
     * Static, so every call of execute shares these 50 threads.
     */
    private static ThreadPool threadPool =
            ThreadPools.newFixedThreadPool("TcvatYbhzEngineThreadPool", 50);
    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr_ybhz");
        for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
            List<Future<DynamicObject>> futures = new ArrayList<>(tasks.length);
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                Future<DynamicObject> future = threadPool.submit(task);
                futures.add(future);
            }
            for (Future<DynamicObject> future : futures) {
                // Waits up to 3600 seconds per task. Any timeout or failure stops the loop, and
                // the deduction engine below is then skipped.
                future.get(3600, TimeUnit.SECONDS);
            }
            futures.clear();
        }
        // Runs on the calling thread only after every group has completed.
        YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
        engine.execute(engineModel);
    }
}
