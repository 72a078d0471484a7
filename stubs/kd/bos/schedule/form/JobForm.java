// Stand-in for the host platform's job dispatch (kd.bos): runs the job's task at once; its progress form closes once the event that dispatched it is over.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final java.util.List<Runnable> CLOSING = new java.util.ArrayList<>();

    /**
     * Runs the task on this thread; the close callback (if any) gets {"taskinfo": task info as JSON,
     * "taskend": "true"} when the start calls closeDispatched after the event, as the host's progress
     * form closes after the request that opened it.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        // Unlike the platform's dispatch, which hands the job to its scheduler, the task ends
        // before dispatch returns, and an exception from execute reaches the caller.
        TaskInfo taskInfo = run(jobFormInfo.getJobInfo());
        if (jobFormInfo.getCloseCallBack() != null) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
            returnData.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
            CLOSING.add(() -> closed(jobFormInfo.getCloseCallBack(), view, returnData));
        }
    }

    /** Closes the progress forms of the jobs dispatched so far (their close callbacks run). */
    public static void closeDispatched() {
        while (!CLOSING.isEmpty()) {
            CLOSING.remove(0).run();
        }
    }

    /** Runs a job's task class with the job's parameters; the task's custom data becomes the task info's data. */
    public static TaskInfo run(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        TASKS.put(taskInfo.getId(), taskInfo);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create task " + jobInfo.getTaskClassname(), e);
        }
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams());
        // a job's parameters reach its task serialized: a date becomes text "yyyy-MM-dd" (with the time when not
        // midnight), an array a list
        params.replaceAll((k, v) -> v instanceof java.util.Date ? dateText((java.util.Date) v)
                : v instanceof Object[] ? new java.util.ArrayList<>(java.util.Arrays.asList((Object[]) v)) : v);
        try {
            task.execute(RequestContext.getOrCreate(), params);
        } finally {
            taskInfo.setTaskEnd(true);
            taskInfo.setData(task.getCustomData() == null ? null : SerializationUtils.toJsonString(task.getCustomData()));
        }
        return taskInfo;
    }

    private static String dateText(java.util.Date date) {
        String text = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
    }

    /** A task run here, by id, or null. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    private static void closed(CloseCallBack callBack, IFormView view, Map<String, Object> returnData) {
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
    }
}
