// Stand-in for the host platform's task progress-page registry (kd.bos): which page shows a task's progress.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskClientProxy {
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();

    public static void setProgressPageId(String taskId, String pageId) {
        PAGES.put(taskId, pageId);
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PAGES.get(taskId);
    }
}
