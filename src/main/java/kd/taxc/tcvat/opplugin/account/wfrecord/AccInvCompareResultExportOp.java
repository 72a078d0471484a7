/*
 * Runs after the operation's transaction and only for exportsheet, exporting each selected result
 * by its entity name and id. One interaction context is shared by all rows, so with several
 * selected the url of the last export that made one is the one returned.
 */
package kd.taxc.tcvat.opplugin.account.wfrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.taxc.tcvat.business.service.wfrecord.TcvatWfRecordService;

/**
 * 账票比对结果导出：把选中结果单的各结果分录导出为一个工作簿，下载地址放在操作结果的 "url" 中
 * （InAccInvCompareResultListPlugin 打开它）。
 */
public class AccInvCompareResultExportOp extends AbstractOperationServicePlugIn {

    private TcvatWfRecordService wfRecordService = new TcvatWfRecordService();

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (!"exportsheet".equals(e.getOperationKey())) {
            return;
        }
        InteractionContext context = new InteractionContext();
        for (DynamicObject data : e.getDataEntities()) {
            String entity = data.getDataEntityType().getName();
            // 进项比对结果只有前三个分录
            List<String> suffixList = TcvatWfRecordService.IN_ACC_INV_COMPARE_REUSLT.equals(entity)
                    ? TcvatWfRecordService.SUFFIX_LIST.subList(0, 3) : TcvatWfRecordService.SUFFIX_LIST;
            String url = wfRecordService.exportAccInvCompareResult(entity, suffixList, data.getLong("id"));
            if (url != null) {
                context.getCustShowParameter().put("url", url);
            }
        }
        // The context is set even when no export made a url, so the caller then finds no "url"
        // entry.
        this.getOperationResult().setInteractionContext(context);
    }
}
