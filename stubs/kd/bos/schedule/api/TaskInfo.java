// Stand-in for the host platform's background task state (kd.bos): id, whether it ended, its custom data as JSON.
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The task's custom data (what it fed back with feedbackCustomdata), as a JSON text. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
