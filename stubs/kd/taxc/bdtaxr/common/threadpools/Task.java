// Stand-in for the shared tax library's partitioned pool task (kd.taxc.bdtaxr): same as common.executor.Task.
package kd.taxc.bdtaxr.common.threadpools;

public abstract class Task<T> extends kd.taxc.bdtaxr.common.executor.Task<T> {
}
