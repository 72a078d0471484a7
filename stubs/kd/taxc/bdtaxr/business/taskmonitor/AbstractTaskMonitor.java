// Stand-in for the shared tax library's monitored batch task (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taskmonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * A batch task that splits its work into subtasks and records how each went. Running it: the
 * task id is the "taskId" parameter (a new one when absent); buildTaskParams gives the batch,
 * whose "subTasks" (maps naming a taskClassName, an AbstractTaskMonitorDetail, and its
 * parameters) are run one by one with the batch's taskId and a taskSerialNumber from 1. The
 * custom data fed back holds taskId, subTaskResults (each subtask's result map, or success
 * "false" with the error as executeDetail; with the subtask's businessParams when it has them) and notification (buildNotification).
 */
public abstract class AbstractTaskMonitor extends AbstractTask {

    protected String taskId;

    /** The batch for the task parameters: what the parent records, with the subtasks under "subTasks". */
    public abstract Map<String, Object> buildTaskParams(RequestContext requestContext, Map<String, Object> taskParamsMap);

    /** The message sent when the batch ends; null for none. */
    public abstract String buildNotification();

    @Override
    @SuppressWarnings("unchecked")
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> taskParams = params == null ? new HashMap<>() : params;
        Object id = taskParams.get("taskId");
        taskId = id == null ? UUID.randomUUID().toString() : id.toString();
        Map<String, Object> batch = buildTaskParams(requestContext, taskParams);
        Object subTasks = batch == null ? null : batch.get("subTasks");
        List<Map<String, Object>> results = new ArrayList<>();
        if (subTasks instanceof List) {
            int serial = 0;
            for (Map<String, Object> subTask : (List<Map<String, Object>>) subTasks) {
                Map<String, Object> subParams = new HashMap<>(subTask);
                subParams.put("taskId", taskId);
                subParams.put("taskSerialNumber", ++serial);
                Map<String, Object> result = new HashMap<>(runSubTask(requestContext, subParams));
                if (subTask.get("businessParams") != null) {
                    // the monitor lists each subtask by its entry parameters
                    result.put("businessParams", subTask.get("businessParams"));
                }
                results.add(result);
                feedbackProgress(serial * 100 / ((List<?>) subTasks).size());
            }
        }
        Map<String, Object> customData = new HashMap<>();
        customData.put("taskId", taskId);
        customData.put("subTaskResults", results);
        customData.put("notification", buildNotification());
        feedbackCustomdata(customData);
        feedbackProgress(100);
    }

    private Map<String, Object> runSubTask(RequestContext requestContext, Map<String, Object> subParams) {
        try {
            Object task = Class.forName(String.valueOf(subParams.get("taskClassName"))).getDeclaredConstructor().newInstance();
            AbstractTaskMonitorDetail detail = (AbstractTaskMonitorDetail) task;
            detail.execute(requestContext, subParams);
            return detail.getCustomData() == null ? new HashMap<>() : detail.getCustomData();
        } catch (Exception | LinkageError e) {
            Map<String, Object> failed = new HashMap<>();
            failed.put("success", "false");
            failed.put("taskId", taskId);
            failed.put("taskSerialNumber", subParams.get("taskSerialNumber"));
            failed.put("executeDetail", String.valueOf(e.getMessage()));
            return failed;
        }
    }
}
