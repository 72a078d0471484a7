// Stand-in for the shared tax library's declaration operation helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DeclareUtils {

    /**
     * Runs the operation (e.g. "submit") on the declaration rows with these ids. On success the
     * view shows a success message unless silent; on failure it shows the operation's result.
     * True when the operation succeeded.
     */
    public static boolean submit(IFormView view, List<?> pks, String operationKey, String entity, boolean silent) {
        if (pks == null || pks.isEmpty()) {
            return false;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, pks.toArray(),
                OperateOption.create());
        if (result.isSuccess()) {
            if (!silent && view != null) {
                // the message names the operation run
                String done = "unsubmit".equals(operationKey) ? ResManager.loadKDString("撤销提交成功。", "DeclareUtils_1", "taxc-bdtaxr-common")
                        : "audit".equals(operationKey) ? ResManager.loadKDString("审核成功。", "DeclareUtils_2", "taxc-bdtaxr-common")
                        : "unaudit".equals(operationKey) ? ResManager.loadKDString("反审核成功。", "DeclareUtils_3", "taxc-bdtaxr-common")
                        : ResManager.loadKDString("提交成功。", "DeclareUtils_0", "taxc-bdtaxr-common");
                view.showSuccessNotification(done);
            }
            return true;
        }
        if (view != null) {
            view.showOperationResult(result);
        }
        return false;
    }
}
