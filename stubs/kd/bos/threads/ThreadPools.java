// Stand-in for the host platform's thread pool factory (kd.bos).
package kd.bos.threads;

public class ThreadPools {
    /**
     * Name and size are ignored in this stub, and no worker threads are ever made.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
