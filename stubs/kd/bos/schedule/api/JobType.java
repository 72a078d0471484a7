// Stand-in for the host platform's background job kind (kd.bos).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
