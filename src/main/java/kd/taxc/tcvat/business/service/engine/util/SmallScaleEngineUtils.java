package kd.taxc.tcvat.business.service.engine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;

/**
 * Runs the small-scale (zzsxgmnsr) engine chain: the groups one after the other (the tasks of a
 * group in parallel), then rebuilds the current-payment draft from the new summaries.
 */
public class SmallScaleEngineUtils {

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsxgmnsr");
        for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
            List<Future> futures = new ArrayList<>(tasks.length);
            for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                task.setCtx(context);
                task.setEngineModel(engineModel);
                futures.add(ThreadPoolsService.getInstance().submitFutrue(task));
            }
            for (Future future : futures) {
                future.get(1500, TimeUnit.SECONDS);
            }
        }
        IPageCache pageCache = engineModel.getPageCache() == null ? new PageCache("") : engineModel.getPageCache();
        String deadLine = (String) engineModel.getCustom().get("deadLine");
        new SmallScaleCurrentPaymentEngine().createDraft(engineModel.getOrgId(), engineModel.getStartDate(),
                engineModel.getEndDate(), deadLine, engineModel.getDraftMetaDataDTO().getDraftPurpose(), pageCache);
    }
}
