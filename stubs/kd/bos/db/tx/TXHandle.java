// Stand-in for the host platform's transaction handle (kd.bos): the in-memory store has no transactions, so nothing is undone.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        // writes already went to the in-memory store; there is nothing to undo
    }

    @Override
    public void close() {
    }
}
