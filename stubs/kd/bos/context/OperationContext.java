// Stand-in for the host platform's operation context (kd.bos): the operation state of this thread, handed to worker threads.
package kd.bos.context;

public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = ThreadLocal.withInitial(OperationContext::new);

    public static OperationContext get() {
        return CURRENT.get();
    }
}
