/*
 * Finds which widget provider owns a widget id by asking AppWidgetManager for each provider's ids
 * in turn.
 */
package com.pririrex.libs.commons.appwidgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public final class AppWidgetUtils {
    private AppWidgetUtils() {
    }

    /**
     * @return the provider class whose widgets include the id, or {@code null}.
     */
    public static Class getAppWidgetClassById(Context context, Class[] classes, int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Classes are checked in array order and the first match wins. An empty array, or an id
        // that no provider has, falls through to null.
        for (Class clazz : classes)
            for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz)))
                if (id == appWidgetId) return clazz;
        return null;
    }
}
