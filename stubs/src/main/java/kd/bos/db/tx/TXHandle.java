/*
 * Stand-in for the host platform's transaction handle: writes made while it is open can be
 * undone; it commits on close unless markRollback was called.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DataStore;

public class TXHandle implements AutoCloseable {

    private final boolean independent;

    private final List<Object[]> undo = new ArrayList<>();

    private boolean rollback;

    TXHandle(boolean independent) {
        this.independent = independent;
        DataStore.begin(this);
    }

    public List<Object[]> getUndo() {
        return undo;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.end(this, rollback, independent);
    }
}
