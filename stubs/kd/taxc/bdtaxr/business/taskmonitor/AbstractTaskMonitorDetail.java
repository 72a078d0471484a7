// Stand-in for the shared tax library's monitored subtask (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taskmonitor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

/**
 * One subtask of a monitored batch (see AbstractTaskMonitor). Running it: taskId is the batch's
 * "taskId" parameter, buildSubTaskParams does the work and its result map (success, executeDetail,
 * ...) is fed back as the task's custom data.
 */
public abstract class AbstractTaskMonitorDetail extends AbstractTask {

    protected String taskId;

    /** Does the subtask for its parameters and gives its result. */
    public abstract Map<String, Object> buildSubTaskParams(RequestContext requestContext, Map<String, Object> taskParamsMap);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> taskParams = params == null ? new HashMap<>() : params;
        taskId = taskParams.get("taskId") == null ? null : taskParams.get("taskId").toString();
        Map<String, Object> result = buildSubTaskParams(requestContext, taskParams);
        feedbackCustomdata(result == null ? new HashMap<>() : result);
        feedbackProgress(100);
    }
}
