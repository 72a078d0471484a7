// Stand-in for the host platform's background task base (kd.bos): execute(...) is the task; feedback is recorded for the runner.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private int progress;
    private String progressDesc;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData == null ? null : new LinkedHashMap<>(customData);
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    /** The last custom data the task fed back (what the host hands the caller when the task ends). */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
