// Stand-in for the host platform's background task base (kd.bos): execute(...) is the task; its custom data feedback is kept for the runner.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Progress is not shown here. */
    public void feedbackProgress(int progress) {
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData == null ? null : new LinkedHashMap<>(customData);
    }


    /** The last custom data the task fed back (what the host hands the caller when the task ends). */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
