/*
 * Base of the chained process handlers; it holds only the link to the next handler.
 */
package kd.taxc.tcvat.business.service.dispatchservice.handler;

/**
 * One link of the prepay declaration chain. A handler does its step on the request and, when the
 * step succeeds, passes the request on to the next handler (if any), returning that result.
 *
 * @param <R> result type
 * @param <T> request type
 */
public abstract class AbstractProcessHandler<R, T> {

    /**
     * Null for the last link of a chain.
     */
    private AbstractProcessHandler<R, T> nextProcessHandler;

    /**
     * Nothing here forwards automatically: each subclass decides itself when to call
     * getNextProcessHandler().handler.
     */
    public abstract R handler(T t);

    public AbstractProcessHandler<R, T> getNextProcessHandler() {
        return nextProcessHandler;
    }

    /**
     * Links the next handler and returns it, so a chain can be built as a.setNext(b).setNext(c).
     */
    public AbstractProcessHandler<R, T> setNextProcessHandler(AbstractProcessHandler<R, T> nextProcessHandler) {
        this.nextProcessHandler = nextProcessHandler;
        return nextProcessHandler;
    }
}
