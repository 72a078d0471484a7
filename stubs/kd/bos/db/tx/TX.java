// Stand-in for the host platform's transactions (kd.bos): handles only; writes go straight to the in-memory store.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
