/*
 * A scheduled task that writes the given project id onto sim_vatinvoice_output_sig rows whose ids
 * are in data. It loads and saves the rows in batches of 10000 ids, submitting one pool save task
 * per batch. Progress runs from 10 to 100, and the task returns params with success set to "true"
 * as custom data.
 */
package kd.taxc.tcvat.business.service.prepay.invoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

public class PrepaySimInvoiceSignCalcTask extends AbstractTask {
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("处理中，请稍后", "PrepaySimInvoiceSignCalcTask_0", "taxc-tcvat"), null);
        Long projectid = (Long) params.get("projectid");
        List<Long> data = (List<Long>) params.get("data");
        int progress = 10;
        this.feedbackProgress(progress);
        int batchSize = 10000;
        // For example, 25000 ids give ceil(2.5) = 3 batches covering [0,10000), [10000,20000) and
        // [20000,25000). Empty data gives 0 batches, so the loop and its division by numOfBatches
        // never run.
        int numOfBatches = (int) Math.ceil((double) data.size() / batchSize);
        for (int i = 0; i < numOfBatches; i++) {
            int startIdx = i * batchSize;
            int endIdx = Math.min((i + 1) * batchSize, data.size());
            List<Long> currentBatch = new ArrayList<>(data.subList(startIdx, endIdx));
            DynamicObject[] load = BusinessDataServiceHelper.load("sim_vatinvoice_output_sig", "id,project",
                    new QFilter[]{new QFilter("id", "in", currentBatch.toArray())});
            for (DynamicObject o : load) {
                o.set("project", projectid);
            }
            // The value returned by submit is not kept, and the loop continues with the next
            // batch.
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(load)));
            // Integer division: 3 batches add 30 each (40, 70, 100); 7 batches add 12 each and
            // stop at 94, and more than 90 batches add 0. The explicit 100 after the loop is what
            // completes the progress.
            this.feedbackProgress(progress += 90/numOfBatches);
        }
        this.feedbackProgress(100);
        params.put("success","true");
        this.feedbackCustomdata(params);
    }
}
