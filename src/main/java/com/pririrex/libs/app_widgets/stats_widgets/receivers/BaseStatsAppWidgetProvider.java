/*
 * Builds a widget's views from scratch and pushes them through AppWidgetManager, leaving
 * widget-specific content to subclasses. The abstract updater is a Runnable: run resolves which
 * widget ids to refresh, then calls updateAppWidget once per id. Each call starts from the
 * provider's initial layout, hides the progress bar and both statistics groups, wires a click
 * intent, and lets the subclass fill the views in onUpdateAppWidget. After the push,
 * onAfterUpdatingAppWidget runs. Subclasses supply the theme, the click target and intent, and
 * whether call and message statistics are shown.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseStatsAppWidgetProvider extends BaseAppWidgetProvider2 {

    protected abstract class AppWidgetsUpdater implements Runnable {
        private final Context mContext;
        /**
         * Not final because a null value means "every widget of every provider in
         * Constants.APP_WIDGET_PROVIDER_CLASSES"; the first updateAppWidgets call replaces it with
         * the collected ids, so a later run on the same instance reuses that list instead of
         * querying again.
         */
        private int[] mAppWidgetIds;

        public AppWidgetsUpdater(Context context, int[] appWidgetIds) {
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        /**
         * The returned intent becomes the click handler of the view whose id
         * getViewIdToShowAppWidgetUpdaterActivity returns, set for every widget on each full
         * update.
         */
        protected abstract PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(AppWidgetProviderInfo info, int appWidgetId);

        protected abstract int getViewIdToShowAppWidgetUpdaterActivity();

        protected abstract LibSettings.AppWidgets.Theme getAppWidgetTheme(int appWidgetId);

        /**
         * The default reads the per-widget setting shared by all stats widgets; subclasses may
         * override it.
         */
        protected boolean shouldShowDate(int appWidgetId) {
            return LibSettings.StatsAppWidgets.i.isDateShown(mContext, appWidgetId);
        }

        protected boolean shouldShowTime(int appWidgetId) {
            return LibSettings.StatsAppWidgets.i.isTimeShown(mContext, appWidgetId);
        }

        protected abstract boolean shouldShowCallStatistics(int appWidgetId);

        protected abstract boolean shouldShowMessageStatistics(int appWidgetId);

        /**
         * Called after the base has hidden the progress bar and both statistics groups and before
         * the views are pushed, so anything a subclass shows must be made visible here; the
         * default changes nothing.
         */
        protected void onUpdateAppWidget(final AppWidgetManager appWidgetManager,
                                         AppWidgetProviderInfo info,
                                         int appWidgetId,
                                         LibSettings.AppWidgets.Theme appWidgetTheme,
                                         RemoteViews remoteViews) {
        }

        /**
         * Runs only after appWidgetManager.updateAppWidget has been given the views, so it can
         * release anything those views needed during the push.
         */
        protected void onAfterUpdatingAppWidget(AppWidgetManager appWidgetManager,
                                                AppWidgetProviderInfo info,
                                                int appWidgetId,
                                                RemoteViews remoteViews) {
        }

        @Override
        public void run() {
            updateAppWidgets();
        }

        protected void updateAppWidgets() {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            // Collects ids across all listed provider classes; for example, two providers with ids
            // {3, 7} and {9} give {3, 7, 9}.
            if (mAppWidgetIds == null) {
                final List<Integer> widgets = new ArrayList<>();
                int[] widgetIds;
                for (final Class<?> clazz : Constants.APP_WIDGET_PROVIDER_CLASSES) {
                    widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, clazz));
                    // A provider with no ids is skipped instead of failing the whole collection.
                    if (widgetIds == null) continue;
                    for (final int widgetId : widgetIds) {
                        widgets.add(widgetId);
                    }
                }
                // Copies the boxed list into the int array; with no widgets at all the array is
                // empty and the update loop below does nothing.
                mAppWidgetIds = new int[widgets.size()];
                for (int i = 0; i < mAppWidgetIds.length; ++i) {
                    mAppWidgetIds[i] = widgets.get(i);
                }
            }

            for (final int appWidgetId : mAppWidgetIds) {
                // getAppWidgetInfo may return null for an id that is no longer bound;
                // updateAppWidget skips such ids.
                updateAppWidget(appWidgetManager,
                        appWidgetManager.getAppWidgetInfo(appWidgetId),
                        appWidgetId,
                        0,
                        0);
            }
        }

        private void updateAppWidget(final AppWidgetManager appWidgetManager,
                                     final AppWidgetProviderInfo info,
                                     int appWidgetId,
                                     int lastCallDirection,
                                     int lastMsgDirection) {
            // Without provider info there is no initial layout to inflate, so the id is left
            // untouched.
            if (info == null) return;

            final LibSettings.AppWidgets.Theme appWidgetTheme = getAppWidgetTheme(appWidgetId);

            // A new RemoteViews per update means nothing from an earlier update carries over; the
            // full update replaces whatever the widget showed before.
            final RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), info.initialLayout);

            remoteViews.setViewVisibility(R.id.nw__stats_widgets__progress_bar, View.GONE);
            remoteViews.setOnClickPendingIntent(getViewIdToShowAppWidgetUpdaterActivity(),
                    newPendingIntentOfAppWidgetUpdaterActivity(info, appWidgetId));

            // Both statistics groups start hidden, so a subclass must opt in to showing them in
            // onUpdateAppWidget.
            remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_call_statistics, View.GONE);
            remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_message_statistics, View.GONE);

            onUpdateAppWidget(appWidgetManager, info, appWidgetId, appWidgetTheme, remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            onAfterUpdatingAppWidget(appWidgetManager, info, appWidgetId, remoteViews);
        }

        /**
         * Hook for refreshing only part of a widget; the default does nothing, and the base full
         * update never calls it.
         */
        protected void onPartiallyUpdateAppWidget(int appWidgetId, RemoteViews remoteViews) {
        }
    }
}
