/*
 * Stand-in for the host platform's database facade: ids come from the in-memory store's id space.
 */
package kd.bos.db;

public final class DB {

    private DB() {
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
