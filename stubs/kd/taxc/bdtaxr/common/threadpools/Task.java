// Stand-in for the shared tax library's partitioned pool task (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

/** Work split into parts: getValue gives the parts, executor handles one part and gives its result. */
public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract T executor(T part);
}
