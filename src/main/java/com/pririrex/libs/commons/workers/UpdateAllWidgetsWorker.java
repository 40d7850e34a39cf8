/*
 * Builds a broadcast PendingIntent that asks one widget provider to refresh every widget it has.
 */
package com.pririrex.libs.commons.workers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pririrex.libs.commons.utils.IntentUtils;

public final class UpdateAllWidgetsWorker {
    private UpdateAllWidgetsWorker() {
    }

    /**
     * @return a PendingIntent that sends {@link AppWidgetManager#ACTION_APPWIDGET_UPDATE} for every
     * widget of the provider.
     */
    public static PendingIntent buildPendingUpdate(Context context, Class providerClass) {
        final ComponentName provider = new ComponentName(context, providerClass);
        // The id list is taken when the intent is built, so widgets added later are not in it.
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier intent for the
        // same provider, so each call carries the ids current at that time.
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(context).getAppWidgetIds(provider));
        return PendingIntent.getBroadcast(context, 0, intent, IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
