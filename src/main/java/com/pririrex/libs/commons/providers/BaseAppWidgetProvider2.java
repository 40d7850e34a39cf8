/*
 * Splits widget broadcasts into two hooks for subclasses. On each update the subclass makes a
 * Runnable for the given ids, which runs at once. When widgets are removed, the subclass deletes
 * their stored settings.
 */
package com.pririrex.libs.commons.providers;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * Updates widgets through the updater that subclasses make, and deletes the settings of removed
 * widgets.
 */
public abstract class BaseAppWidgetProvider2 extends AppWidgetProvider {

    protected abstract Runnable newAppWidgetsUpdater(Context context, int[] appWidgetIds);

    protected abstract void deleteAppWidgetsSettings(Context context, int[] appWidgetIds);

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // run() is called directly, not posted, so the update work is done before onUpdate
        // returns.
        newAppWidgetsUpdater(context, appWidgetIds).run();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        deleteAppWidgetsSettings(context, appWidgetIds);
    }
}
