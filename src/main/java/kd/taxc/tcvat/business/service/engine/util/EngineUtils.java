/*
 * Runs groups of engine tasks in sequence on the shared thread-pool service, waiting for every
 * task in a group to finish before the next group starts. After each group it reports progress to
 * the draft calculation task when the model has one. The two-argument form loads the "zzsybnsr"
 * engine list.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.TcvatDraftEngineCalcTask;

public class EngineUtils {

    private static Log logger = LogFactory.getLog(EngineUtils.class);

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr");
        execute(context, engineModel, engineTaskList);
    }
    public static void execute(RequestContext context, TcvatEngineModel engineModel, List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList) throws InterruptedException, ExecutionException, TimeoutException {
        // Splits 80 progress points over the groups using integer division, so 3 groups get 26
        // each. An empty list throws ArithmeticException here.
        int everySegmentProcess = 80 / engineTaskList.size();
        int currentTotalProcess = 10;
        int currentTaskProcess = 0;
        for (int i = 0; i < engineTaskList.size(); i++) {
            EngineTask<TcvatEngineModel, DynamicObject>[] tasks = engineTaskList.get(i);
            List<Future> futures = new ArrayList<>(10);
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            for (int j = 0; j < futures.size(); j++) {
                Future future = futures.get(j);
                // Waits up to 1500 seconds per task. A timeout or a task failure throws out of the
                // method, and later groups never start.
                future.get(1500, TimeUnit.SECONDS);
            }
            // Progress is sent only when the model carries a draft calculation task.
            if (null != engineModel.getDraftEngineCalcTask()) {
                currentTaskProcess = (i + 1) * everySegmentProcess;
                ((TcvatDraftEngineCalcTask) engineModel.getDraftEngineCalcTask()).customFeedbackProgress(currentTaskProcess + currentTotalProcess, null, null);
            }
            futures.clear();
            currentTotalProcess = currentTaskProcess;
        }
    }
}
