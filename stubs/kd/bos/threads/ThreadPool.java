// Stand-in for the host platform's thread pool (kd.bos): a submitted task runs at once on the calling thread.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadPool {
    ThreadPool() {
    }

    /**
     * The future is already done when submit returns, so get() never waits, and an exception
     * thrown by the task comes out of get() as an ExecutionException rather than from submit.
     */
    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }
}
