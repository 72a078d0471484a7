/*
 * Runs the small-scale engine chain for the model's org and period. Only after EngineUtils.execute
 * has returned does it rebuild the current-payment draft from the fresh summaries. An
 * interruption, failure or timeout of the chain propagates, and no draft is built.
 */
package kd.taxc.tcvat.business.service.engine.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;

/**
 * Runs the small-scale (zzsxgmnsr) engine chain the way EngineUtils runs the general taxpayer's
 * (the groups one after the other, the tasks of a group in parallel), then rebuilds the
 * current-payment draft from the new summaries.
 */
public class SmallScaleEngineUtils {

    public static void execute(RequestContext context, TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        EngineUtils.execute(context, engineModel, TcvatEngineModel.getEngineList("zzsxgmnsr"));
        // The formula query needs a page cache, so a model without one gets an empty new PageCache
        // instead.
        IPageCache pageCache = engineModel.getPageCache() == null ? new PageCache("") : engineModel.getPageCache();
        // deadLine is read from the model's custom map. When it is absent, null is passed on to
        // the template type choice.
        String deadLine = (String) engineModel.getCustom().get("deadLine");
        new SmallScaleCurrentPaymentEngine().createDraft(engineModel.getOrgId(), engineModel.getStartDate(),
                engineModel.getEndDate(), deadLine, engineModel.getDraftMetaDataDTO().getDraftPurpose(), pageCache);
    }
}
