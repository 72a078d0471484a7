// Stand-in for the shared tax library's thread pool service (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.threadpools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kd.taxc.bdtaxr.business.executor.ThreadPoolEnum;

/**
 * Runs pool tasks. Here every part runs at once on the calling thread (so the caller's request
 * context stays in force); the futures handed back are already done and give each part's result,
 * or throw its failure from get().
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** Runs every part of the task; true when all parts succeeded, a part's failure is thrown. */
    public <T> boolean submit(Task<T> task) {
        for (Future<Object> f : submitReturnFuture(task)) {
            rethrow(f);
        }
        return true;
    }

    /** As submit(task); the pool names only choose pools in the library. */
    public <T> boolean submit(Task<T> task, ThreadPoolEnum dispatchPool, ThreadPoolEnum executePool) {
        return submit(task);
    }

    /** Runs every part of the task; a part's failure is thrown. */
    public <T> void submitAsync(Task<T> task) {
        submit(task);
    }

    /** Runs every part of the task and gives one future per part, in part order. */
    public <T> List<Future<Object>> submitReturnFuture(Task<T> task) {
        List<Future<Object>> futures = new ArrayList<>();
        List<T> parts = task.getValue();
        if (parts == null) {
            return futures;
        }
        for (T part : parts) {
            FutureTask<Object> f = new FutureTask<>(() -> task.executor(part));
            f.run();
            futures.add(f);
        }
        return futures;
    }

    /** As submitReturnFuture, the list itself given as a (done) future. */
    public <T> Future<List<Future<Object>>> submitReturnFutureList(Task<T> task, ThreadPoolEnum dispatchPool,
            ThreadPoolEnum executePool) {
        return CompletableFuture.completedFuture(submitReturnFuture(task));
    }

    /**
     * Runs one piece of work (a Callable, a Runnable, or an object with a no-argument call/run/
     * execute method) and gives its result as a future.
     */
    public Future<Object> submitFutrue(Object work) {
        FutureTask<Object> f = new FutureTask<>(() -> runWork(work));
        f.run();
        return f;
    }

    private static Object runWork(Object work) throws Exception {
        if (work instanceof Callable) {
            return ((Callable<?>) work).call();
        }
        if (work instanceof Runnable) {
            ((Runnable) work).run();
            return null;
        }
        for (String name : new String[]{"call", "run", "execute"}) {
            try {
                Method m = work.getClass().getMethod(name);
                return m.invoke(work);
            } catch (NoSuchMethodException e) {
                // try the next name
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                throw e;
            }
        }
        throw new IllegalArgumentException("Nothing to run in " + work.getClass().getName());
    }

    private static void rethrow(Future<Object> f) {
        try {
            f.get();
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
