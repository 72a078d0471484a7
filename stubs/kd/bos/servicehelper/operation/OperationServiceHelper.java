// Stand-in for the host platform's operation service (kd.bos): runs a standard operation on rows of the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /**
     * Runs the operation on the given rows (save stores them as given; when the entity's metadata
     * gives save plugins, their validators check the rows first and only the rows without errors are stored).
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] rows, OperateOption option) {
        if ("save".equals(operationKey) && !plugins(entity, operationKey).isEmpty()) {
            return runPlugins(plugins(entity, operationKey), operationKey, entity, new ArrayList<>(Arrays.asList(rows)), new OperationResult());
        }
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
     * Runs the operation on the stored rows with these ids: an operation the entity's metadata gives
     * plugins (see plugins) runs them; otherwise save keeps the rows, delete removes them,
     * submit/unsubmit/audit/unaudit set the bill status (B/A/C/A), enable/disable set enable (1/0).
     * Any other operation is not available here and fails.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<String> plugins = plugins(entity, operationKey);
        if (!plugins.isEmpty()) {
            return runPlugins(plugins, operationKey, entity, ids, result);
        }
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

    /**
     * The operation plugin classes the entity's metadata registers for the operation: in its
     * description (forms/ENTITY.json), "opplugins": {"OPKEY": ["class", ...]} (a validator class among them is one the operation lists).
     */
    public static List<String> plugins(String entity, String operationKey) {
        List<String> plugins = new ArrayList<>();
        JSONObject described = HostRunner.describedOrNull(entity);
        JSONObject opplugins = described == null ? null : described.getJSONObject("opplugins");
        if (opplugins != null && opplugins.getJSONArray(operationKey) != null) {
            plugins.addAll(opplugins.getJSONArray(operationKey).toJavaList(String.class));
        }
        return plugins;
    }

    /**
     * The operation's plugins on the stored rows, the way the host runs them: onPreparePropertys,
     * onAddValidators (a row with a validation error leaves the operation), then
     * beforeExecuteOperationTransaction and endOperationTransaction on the rows left. The rows with no
     * error succeed; the operation fails when errors were reported and no row succeeded.
     */
    private static OperationResult runPlugins(List<String> classes, String operationKey, String entity, Object[] ids, OperationResult result) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
            if (row == null) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(id, "Error", "Row " + id + " of " + entity + " does not exist."));
            } else {
                rows.add(row);
            }
        }
        return runPlugins(classes, operationKey, entity, rows, result);
    }

    /** As above, on these rows. */
    private static OperationResult runPlugins(List<String> classes, String operationKey, String entity, List<DynamicObject> rows, OperationResult result) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String type : classes) {
            try {
                // a validator the operation lists (e.g. CrossTaxFormSaveValidator) checks the rows beside the plugins' own
                // a validator built for an entity (e.g. ProjectSaveValidator) is built for the operation's entity
                Class<?> madeClass = Class.forName(type);
                Object made = AbstractValidator.class.isAssignableFrom(madeClass) && Arrays.stream(madeClass.getConstructors())
                        .anyMatch(c -> Arrays.equals(c.getParameterTypes(), new Class<?>[]{String.class}))
                        ? madeClass.getConstructor(String.class).newInstance(entity) : madeClass.getDeclaredConstructor().newInstance();
                if (made instanceof AbstractValidator) {
                    validators.add((AbstractValidator) made);
                } else {
                    plugins.add((AbstractOperationServicePlugIn) made);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return run(plugins, validators, operationKey, entity, rows, result);
    }

    /**
     * These plugins (and validators given beside theirs) on these rows, the way the host runs an operation: a save
     * stores, a delete removes and enable/disable flag the rows left after the validators, between the two
     * transaction events.
     */
    public static OperationResult run(List<AbstractOperationServicePlugIn> plugins, List<AbstractValidator> validators,
            String operationKey, String entity, List<DynamicObject> rows, OperationResult result) {
        List<AbstractValidator> all = new ArrayList<>();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOperateKey(operationKey);
            plugin.setOperationResult(result);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs added = new AddValidatorsEventArgs(rows.toArray(new DynamicObject[0]));
            plugin.onAddValidators(added);
            all.addAll(added.getValidators());
        }
        all.addAll(validators);
        for (AbstractValidator validator : all) {
            validator.setDataEntities(rows.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.setEntityKey(entity);
            validator.setOperateKey(operationKey);
            validator.setOperateType(operationKey);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
        }
        rows.removeIf(row -> failed(result, row));
        if (rows.isEmpty() && !result.getAllErrorOrValidateInfo().isEmpty()) {
            // no row passed the validators: the operation stops before its transaction
            result.setSuccess(false);
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
            return result;
        }
        DynamicObject[] data = rows.toArray(new DynamicObject[0]);
        // the transaction: an exception in it rolls back what was stored in it, then goes to the caller
        Object[] before = MemoryStore.snapshot();
        try {
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, data)));
            if ("save".equals(operationKey)) {
                for (int i = 0; i < data.length; i++) {
                    data[i] = MemoryStore.put(entity, data[i]);
                }
            } else if ("delete".equals(operationKey)) {
                for (DynamicObject row : data) {
                    MemoryStore.remove(entity, row.getPkValue());
                }
            } else if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
                // the enable/disable operation sets the flag on the rows and stores them
                for (int i = 0; i < data.length; i++) {
                    data[i].set("enable", statusOf(operationKey));
                    data[i] = MemoryStore.put(entity, data[i]);
                }
            }
            plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, data)));
        } catch (RuntimeException e) {
            MemoryStore.restore(before);
            throw e;
        }
        for (DynamicObject row : data) {
            if (!failed(result, row)) {
                addSuccess(result, row);
            }
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty() && result.getSuccessPkIds().isEmpty()) {
            result.setSuccess(false);
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }

    private static boolean failed(OperationResult result, DynamicObject row) {
        return result.getAllErrorOrValidateInfo().stream().anyMatch(info -> info instanceof OperateErrorInfo
                && Objects.equals(MemoryStore.key(((OperateErrorInfo) info).getPkValue()), MemoryStore.key(row.getPkValue())));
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
