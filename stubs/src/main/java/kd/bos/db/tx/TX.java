/*
 * Stand-in for the host platform's transaction factory. required() joins the enclosing
 * transaction; requiresNew() and notSupported() run apart from it, so their writes survive its
 * rollback.
 */
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(false);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle notSupported() {
        return new TXHandle(true);
    }
}
