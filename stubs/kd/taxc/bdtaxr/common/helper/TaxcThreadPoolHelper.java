// Stand-in for the shared tax library's thread pool helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;
import kd.taxc.bdtaxr.common.executor.Task;

/** Runs work on one daemon thread pool per pool name. */
public class TaxcThreadPoolHelper {

    private static final Map<ThreadPoolEnum, ExecutorService> POOLS = new EnumMap<>(ThreadPoolEnum.class);

    private static synchronized ExecutorService pool(ThreadPoolEnum name) {
        return POOLS.computeIfAbsent(name == null ? ThreadPoolEnum.DEAFAULT : name, n -> Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "taxc-" + n.name().toLowerCase());
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Submits one call to the named pool; the caller waits on the returned future. */
    public static <T> Future<T> submit(Callable<T> call, ThreadPoolEnum poolName, RequestContext ctx, OperationContext operationContext) {
        return pool(poolName).submit(call);
    }

    /**
     * Runs the task's executor once for every value the task gives (getValue), each on the named
     * pool, and returns at once with one future per value, in value order.
     */
    public static <T> List<Future<Object>> submitNoBlock(Task<T> task, ThreadPoolEnum poolName) {
        List<Future<Object>> futures = new ArrayList<>();
        List<T> values = task.getValue();
        if (values == null) {
            return futures;
        }
        for (T value : values) {
            futures.add(pool(poolName).submit(() -> (Object) task.executor(value)));
        }
        return futures;
    }
}
