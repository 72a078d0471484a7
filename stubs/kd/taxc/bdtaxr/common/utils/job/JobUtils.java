// Stand-in for the shared tax library's background job helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.utils.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.devhost.DevFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

public class JobUtils {

    /**
     * A job form for a background task of the view's app: its caption is the task name; when the
     * job ends, the view's plugin of class callbackClass gets the close callback actionId; the
     * job form's button runs clickClassName.
     */
    public static JobFormInfo createJobFormInfo(IFormView view, Map<String, Object> params, String taskName,
            String taskClassName, String actionId, String callbackClass, String clickClassName) {
        JobFormInfo info = new JobFormInfo(jobInfo(view, params, taskName, taskClassName));
        info.setCaption(taskName);
        info.setCanBackground(true);
        info.setClickClassName(clickClassName);
        info.setParentPageId(view.getPageId());
        Object plugin = findPlugin(view, callbackClass);
        info.setCloseCallBack(new CloseCallBack(plugin == null ? callbackClass : plugin, actionId));
        return info;
    }

    /** Starts the background task and gives its task id. */
    public static String dispatch(IFormView view, Map<String, Object> params, String taskName, String taskClassName) {
        TaskInfo task = JobForm.run(jobInfo(view, params, taskName, taskClassName));
        return task.getId();
    }

    private static JobInfo jobInfo(IFormView view, Map<String, Object> params, String taskName, String taskClassName) {
        JobInfo job = new JobInfo();
        job.setAppId(view.getFormShowParameter() == null || view.getFormShowParameter().getAppId() == null
                ? "tcvat" : view.getFormShowParameter().getAppId());
        job.setName(taskName);
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(taskClassName);
        job.setParams(params == null ? new HashMap<>() : params);
        RequestContext ctx = RequestContext.get();
        if (ctx != null) {
            job.setRunByUserId(ctx.getCurrUserId());
        }
        return job;
    }

    /** The view's plugin of the named class (the host resolves a callback class this way), or null. */
    private static Object findPlugin(IFormView view, String className) {
        if (view instanceof DevFormView && className != null) {
            for (IFormPlugin plugin : ((DevFormView) view).getPlugins()) {
                if (plugin.getClass().getName().equals(className)) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
