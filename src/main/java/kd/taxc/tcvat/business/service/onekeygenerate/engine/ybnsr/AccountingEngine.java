/*
 * Runs the general-taxpayer VAT accounting step of one-key generation. deleteData clears each
 * draft ledger kind for the model through DraftEngineEnum.YBNSR, and runEngine executes the
 * configured "zzsybnsr" engine tasks against the same model.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class AccountingEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel model) {
        // Each delete targets one ledger type and they run one after another with no error
        // handling here, so a failure leaves the later ledgers undeleted.
        DraftEngineEnum.YBNSR.deleteIncome(model);
        DraftEngineEnum.YBNSR.deleteDiff(model);
        DraftEngineEnum.YBNSR.deleteDeduction(model);
        DraftEngineEnum.YBNSR.deleteDeductionSplit(model);
        DraftEngineEnum.YBNSR.deleteJzjtJxse(model);
        DraftEngineEnum.YBNSR.deleteJjdjJxse(model);
        DraftEngineEnum.YBNSR.deleteRollOut(model);
        DraftEngineEnum.YBNSR.deleteTaxReduce(model);
        DraftEngineEnum.YBNSR.deleteAddDeduction(model);
        DraftEngineEnum.YBNSR.deleteDraftCellEditRecord(model);
        DraftEngineEnum.YBNSR.deleteWait(model);
        DraftEngineEnum.YBNSR.deletePerpre(model);
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        // One request context is fetched once and handed to every task, so all tasks run under the
        // caller's context.
        RequestContext context = RequestContext.getOrCreate();
        try {
            // Task groups run in list order, and each task is called synchronously in the current
            // thread.
            List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = TcvatEngineModel.getEngineList("zzsybnsr");
            for (EngineTask<TcvatEngineModel, DynamicObject>[] tasks : engineTaskList) {
                for (EngineTask<TcvatEngineModel, DynamicObject> task : tasks) {
                    task.setCtx(context);
                    task.setEngineModel(model);
                    task.call();
                }
            }
        }catch (Exception e){
            // The first failing task stops all the remaining ones; its exception is wrapped in a
            // KDBizException with the code AccountingEngineError.
            throw new KDBizException(e, new ErrorCode("AccountingEngineError", "VAT ybnsr accounting engine error!"));
        }
    }
}
