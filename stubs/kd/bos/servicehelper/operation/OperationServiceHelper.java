// Stand-in for the host platform's operation service (kd.bos): runs a standard operation on rows of the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /** Runs the operation on the given rows (save stores them as given). */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] rows, OperateOption option) {
        if ("save".equals(operationKey)) {
            OperationResult result = new OperationResult();
            for (DynamicObject row : rows) {
                DynamicObject saved = MemoryStore.put(entity, row);
                addSuccess(result, saved);
            }
            return result;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        return executeOperate(operationKey, entity, ids.toArray(), option);
    }

    /**
     * Runs the operation on the stored rows with these ids: save keeps them, delete removes them,
     * submit/unsubmit/audit/unaudit set the bill status (B/A/C/A), enable/disable set enable (1/0).
     * Any other operation is not available here and fails.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        String status = statusOf(operationKey);
        boolean known = status != null || "save".equals(operationKey) || "delete".equals(operationKey);
        if (!known) {
            fail(result, null, "Operation " + operationKey + " of " + entity + " is not available here.");
            return result;
        }
        for (Object id : ids) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
            if (row == null) {
                fail(result, id, "Row " + id + " of " + entity + " does not exist.");
                continue;
            }
            if ("delete".equals(operationKey)) {
                MemoryStore.remove(entity, id);
            } else {
                if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                    row.set("enable", status);
                } else {
                    row.set(row.containsProperty("billstatus") || !row.containsProperty("status") ? "billstatus" : "status", status);
                }
                row = MemoryStore.put(entity, row);
            }
            addSuccess(result, row);
        }
        return result;
    }

    private static String statusOf(String operationKey) {
        switch (operationKey) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            case "enable":
                return "1";
            case "disable":
                return "0";
            default:
                return null;
        }
    }

    private static void addSuccess(OperationResult result, DynamicObject row) {
        result.getSuccessPkIds().add(row.getPkValue());
        if (row.get("billno") != null) {
            result.getBillNos().put(row.getPkValue(), row.getString("billno"));
        }
    }

    private static void fail(OperationResult result, Object id, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(id, "Error", message));
    }
}
