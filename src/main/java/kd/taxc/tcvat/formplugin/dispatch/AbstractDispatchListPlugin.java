/*
 * Launches a realtime background job from a list view and reacts when the job's progress form
 * closes. dispatch builds the job from overridable hook methods (name, id, task class, caption,
 * click class) plus the caller's parameters, runs it as the current user and language, and shows
 * the job form with a close callback tagged "taskcloseback". closedCallBack matches that tag,
 * deserializes the returned task info JSON and hands it to taskEndCallBack only once the task has
 * ended. The hook defaults are empty strings, a fresh random UUID and CalcTaskClick, so subclasses
 * override whichever they need.
 */
package kd.taxc.tcvat.formplugin.dispatch;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class AbstractDispatchListPlugin extends AbstractListPlugin {


    /**
     * The caller's map is passed to the job as its parameters, and the app id is taken from the
     * list's own show parameter.
     */
    protected void dispatch(Map<String, Object> customParams) {

        String appId = this.getView().getFormShowParameter().getAppId();

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(getJobName());
        // With the default getJobId, every dispatch call gets a new UUID and so a distinct job id.
        jobInfo.setId(getJobId());
        jobInfo.setTaskClassname(getTaskClassName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);
        // 回调方法名称，用于监听任务结束后执行一些操作使用
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(getCaption());
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(getClickClassName());
        JobForm.dispatch(jobFormInfo, this.getView());

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the callback registered in dispatch is handled here; any other action id is left to
        // the superclass alone.
        if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Return data that is not a map, a map without "taskinfo", or a blank task info string
            // is ignored.
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>)returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Closing the job form before the task reports its end triggers nothing.
                        if (taskInfo.isTaskEnd()) {
                            this.taskEndCallBack(taskInfo);
                        }
                    }
                }
            }
        }
    }


    /**
     * Empty by default; subclasses override it to act on a finished task.
     */
    protected void taskEndCallBack(TaskInfo taskInfo) {

    }

    protected String getJobName() {
        return "";
    }

    protected String getCaption() {
        return "";
    }

    protected String getTaskClassName() {
        return "";
    }

    protected String getJobId() {
        return UUID.randomUUID().toString();
    }

    protected String getClickClassName() {
        return CalcTaskClick.class.getName();
    }

}
