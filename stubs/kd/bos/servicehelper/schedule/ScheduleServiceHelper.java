// Stand-in for the host platform's schedule service (kd.bos): looks up the tasks run here.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;

public class ScheduleServiceHelper {
    /** The task run here with this id; an unknown id gives a task info without id that has not ended. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo taskInfo = JobForm.queryTask(taskId);
        return taskInfo == null ? new TaskInfo() : taskInfo;
    }
}
