// Stand-in for the shared tax library's thread pool helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.executor.Task;

/** Runs work at once on the calling thread, as the other thread pool stand-ins do (the host's rows are not shared across threads here). */
public class TaxcThreadPoolHelper {

    /** Runs one call; the caller waits on the returned future. */
    public static <T> Future<T> submit(Callable<T> call, ThreadPoolEnum poolName, RequestContext ctx, OperationContext operationContext) {
        FutureTask<T> f = new FutureTask<>(call);
        // The future is finished before it is returned and poolName, ctx and operationContext go
        // unused, whereas the library helper hands the call to the named pool.
        f.run();
        return f;
    }

    /**
     * Runs the task's executor once for every value the task gives (getValue) and returns one
     * future per value, in value order.
     */
    public static <T> List<Future<Object>> submitNoBlock(Task<T> task, ThreadPoolEnum poolName) {
        List<Future<Object>> futures = new ArrayList<>();
        List<T> values = task.getValue();
        if (values == null) {
            return futures;
        }
        for (T value : values) {
            FutureTask<Object> f = new FutureTask<>(() -> (Object) task.executor(value));
            f.run();
            futures.add(f);
        }
        return futures;
    }
}
