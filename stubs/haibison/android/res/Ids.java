/*
 * Stand-in for haibison.android.res.Ids, a library that no registry serves.
 */
package haibison.android.res;

import java.util.concurrent.atomic.AtomicInteger;

public final class Ids {
    private static final AtomicInteger NEXT_UID = new AtomicInteger(1);

    private Ids() {
    }

    /**
     * Returns a new unique int on each call, within this process.
     */
    public static int newUid() {
        return NEXT_UID.getAndIncrement();
    }
}
