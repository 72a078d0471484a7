// Stand-in for the shared tax library's engine task base (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * One calculation step of a draft engine: it is given the request context and the engine model,
 * then run (possibly on a pool thread) through call(), which runs execute().
 */
public abstract class EngineTask<T extends EngineModel, R> implements Callable<R> {
    private RequestContext ctx;
    private T engineModel;

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public T getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(T engineModel) {
        this.engineModel = engineModel;
    }

    /** Runs the step under the context it was given (when there is one). */
    @Override
    public R call() throws Exception {
        if (ctx != null) {
            RequestContext.copyAndSet(ctx);
        }
        return execute();
    }

    protected abstract R execute() throws Exception;

    /** The rows returned by the futures of one submitted batch (waits for each). */
    public static List<DynamicObject> getFutureList(Future<List<Future<Object>>> batch) {
        return batch == null ? new ArrayList<>() : getFutureList(await(batch));
    }

    /** The rows returned by the futures (each gives a row, a list of rows or null), in order. */
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> rows = new ArrayList<>();
        if (futures == null) {
            return rows;
        }
        for (Future<Object> future : futures) {
            Object result = await(future);
            if (result instanceof DynamicObject) {
                rows.add((DynamicObject) result);
            } else if (result instanceof Collection) {
                for (Object o : (Collection<?>) result) {
                    if (o instanceof DynamicObject) {
                        rows.add((DynamicObject) o);
                    }
                }
            }
        }
        return rows;
    }

    /** The future's value (waits for it); its failure is thrown as an IllegalStateException. */
    private static <V> V await(Future<V> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
