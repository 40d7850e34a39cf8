/*
 * Helper for PendingIntent flags. The OR keeps the caller's flags, so FLAG_UPDATE_CURRENT stays
 * set alongside FLAG_IMMUTABLE.
 */
package com.pririrex.libs.commons.utils;

import android.app.PendingIntent;

public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Adds {@link PendingIntent#FLAG_IMMUTABLE} to PendingIntent flags.
     */
    public static int withImmutable(int flags) {
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
