/*
 * Drives the box-style statistics widget: full updates come from the base updater, and a
 * once-a-minute alarm refreshes only the date, time and battery parts. onEnabled schedules a
 * repeating alarm that broadcasts ACTION_PARTIAL_UPDATE back to this provider, and onDisabled
 * cancels it by rebuilding an equal PendingIntent. onReceive handles that action by running
 * onPartiallyUpdateAppWidget for every widget of this provider. All other intents go to the
 * superclass. The anonymous updater reads every per-widget choice from
 * LibSettings.StatsBoxAppWidgets. It also keeps one battery bitmap that is redrawn on each partial
 * update and released after each full update.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsBoxAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.services.CPOExecutor;
import com.pririrex.libs.commons.utils.IntentUtils;

import haibison.android.simpleprovider.SimpleProvider;

import java.util.ArrayList;
import java.util.List;

public class StatsBoxAppWidgetProvider extends BaseStatsAppWidgetProvider {

    /**
     * Sent each minute while box widgets exist, to refresh their date, time and battery.
     */
    private static final String ACTION_PARTIAL_UPDATE = StatsBoxAppWidgetProvider.class.getName() + ".PARTIAL_UPDATE";

    /**
     * Request code 0 and the same explicit intent on every call make the PendingIntent built here
     * equal to the one onEnabled registered, which is what lets onDisabled cancel the alarm.
     */
    private static PendingIntent newPendingPartialUpdate(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_PARTIAL_UPDATE, null, context, StatsBoxAppWidgetProvider.class),
                IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * The first trigger is rounded up to the next minute boundary. For now = 90,500 ms, now %
     * 60,000 = 30,500, so the trigger is 90,500 − 30,500 + 60,000 = 120,000. A time exactly on a
     * boundary still waits a full minute.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Starts at the next whole minute.
        final long now = System.currentTimeMillis();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC,
                now - now % DateUtils.MINUTE_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS,
                newPendingPartialUpdate(context));
    }

    /**
     * The cancel uses a freshly built but equal PendingIntent, so it removes the alarm set in
     * onEnabled.
     */
    @Override
    public void onDisabled(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(newPendingPartialUpdate(context));
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the alarm's own action is handled here; every other broadcast, including the
        // standard widget update and delete actions, goes to the superclass.
        if (!ACTION_PARTIAL_UPDATE.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }

        // The updater is created with null ids, but the partial path below never reads them. Each
        // widget gets its own RemoteViews of the box layout, so only the views set in
        // onPartiallyUpdateAppWidget are merged into it.
        final AppWidgetsUpdater updater = newAppWidgetsUpdater(context, null);
        // Only ids bound to this provider class are refreshed, not those of other providers.
        for (int appWidgetId : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())))
            updater.onPartiallyUpdateAppWidget(appWidgetId,
                    new RemoteViews(context.getPackageName(), R.layout.nw__stats_widgets__stats_box_app_widget));
    }

    /**
     * Builds one delete operation per widget id and hands them all to CPOExecutor as a single
     * batch against the LibSettings provider authorities; an empty id array yields an empty batch.
     */
    @Override
    protected void deleteAppWidgetsSettings(Context context, int[] appWidgetIds) {
        final List<ContentProviderOperation> operations = new ArrayList<>();
        for (int appWidgetId : appWidgetIds) {
            operations.add(LibSettings.StatsBoxAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        }

        new CPOExecutor.Builder(context)
                .authority(SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(operations)
                .schedule();
    }

    @Override
    protected AppWidgetsUpdater newAppWidgetsUpdater(final Context context, int[] appWidgetIds) {
        return new AppWidgetsUpdater(context, appWidgetIds) {
            // Created by drawBatteryPercent for the battery bar, recycled before each redraw and
            // after each full update.
            private Bitmap mBitmapBatteryPercent;

            @Override
            protected PendingIntent newPendingIntentOfAppWidgetUpdaterActivity(AppWidgetProviderInfo info, int appWidgetId) {
                // Tapping the widget root opens the box settings activity for this widget id.
                return PendingIntent.getActivity(context,
                        0,
                        ActivityStatsBoxAppWidgetSettings.newIntentToUpdateAppWidget(context, appWidgetId),
                        IntentUtils.withImmutable(PendingIntent.FLAG_UPDATE_CURRENT)
                );
            }

            @Override
            protected int getViewIdToShowAppWidgetUpdaterActivity() {
                return R.id.nw__stats_widgets__root;
            }

            @Override
            protected LibSettings.AppWidgets.Theme getAppWidgetTheme(int appWidgetId) {
                return LibSettings.StatsBoxAppWidgets.i.getTheme(context, appWidgetId);
            }

            @Override
            protected boolean shouldShowCallStatistics(int appWidgetId) {
                return LibSettings.StatsBoxAppWidgets.i.areCallStatisticsShown(context, appWidgetId);
            }

            @Override
            protected boolean shouldShowMessageStatistics(int appWidgetId) {
                return LibSettings.StatsBoxAppWidgets.i.areMessageStatisticsShown(context, appWidgetId);
            }

            @Override
            protected void onUpdateAppWidget(AppWidgetManager appWidgetManager, AppWidgetProviderInfo info, int appWidgetId,
                                             LibSettings.AppWidgets.Theme appWidgetTheme, RemoteViews remoteViews) {
                super.onUpdateAppWidget(appWidgetManager, info, appWidgetId, appWidgetTheme, remoteViews);

                // The date/time group is shown when at least one of the two is enabled; the two
                // text views are then shown or hidden one by one in onPartiallyUpdateAppWidget.
                if (shouldShowDate(appWidgetId) || shouldShowTime(appWidgetId)) {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group__date_time, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group__date_time, View.GONE);
                }

                // Reuses the partial-update logic so a full update also fills in date, time and
                // battery; that call also pushes a partial update before the base makes its full
                // push.
                onPartiallyUpdateAppWidget(appWidgetId, remoteViews);

                if (shouldShowCallStatistics(appWidgetId)) {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_call_statistics, View.VISIBLE);
                    remoteViews.setInt(R.id.nw__stats_widgets__view_group_call_statistics, "setBackgroundResource", appWidgetTheme.resDrawableBackgroundBoxRightSide);
                } else {
                    // INVISIBLE keeps the group's space in the layout, unlike the base's GONE
                    // default, so the other boxes keep their positions.
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_call_statistics, View.INVISIBLE);
                }

                if (shouldShowMessageStatistics(appWidgetId)) {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_message_statistics, View.VISIBLE);
                    remoteViews.setInt(R.id.nw__stats_widgets__view_group_message_statistics, "setBackgroundResource", appWidgetTheme.resDrawableBackgroundBoxRightSide);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_message_statistics, View.INVISIBLE);
                }
            }

            @Override
            protected void onAfterUpdatingAppWidget(AppWidgetManager appWidgetManager, AppWidgetProviderInfo info, int appWidgetId, RemoteViews remoteViews) {
                super.onAfterUpdatingAppWidget(appWidgetManager, info, appWidgetId, remoteViews);
                // Frees the bitmap drawn during this update once the views have been pushed, and
                // clears the field so the next drawBatteryPercent starts without one.
                if (mBitmapBatteryPercent != null) {
                    mBitmapBatteryPercent.recycle();
                    mBitmapBatteryPercent = null;
                    System.gc();
                }
            }

            // Builds a solid bar whose width scales with the percentage. For example, with a 40 px
            // symbol width, widthPerPercent is 0.4, so 45% gives an 18 px wide bar of the full
            // symbol height.
            private void drawBatteryPercent(int percent, int color) {
                // Recycles the previous bar before replacing it, because one updater may draw a
                // bar for several widgets in turn.
                if (mBitmapBatteryPercent != null) mBitmapBatteryPercent.recycle();

                float widthPerPercent = context.getResources().getDimensionPixelSize(R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_width) / 100.0f;

                final int width = (int) (percent * widthPerPercent);
                final int height = context.getResources().getDimensionPixelSize(R.dimen.nw__stats_widgets__stats_box_app_widget__battery_symbol_height);
                // Math.max keeps both sides at least 1 px, since a bitmap cannot have a zero width
                // or height.
                mBitmapBatteryPercent = Bitmap.createBitmap(Math.max(width, 1),
                        Math.max(height, 1),
                        Bitmap.Config.ARGB_8888);
                mBitmapBatteryPercent.eraseColor(color);
            }

            @Override
            protected void onPartiallyUpdateAppWidget(int appWidgetId, RemoteViews remoteViews) {
                // Returns without pushing anything when the id is invalid or no longer bound, so a
                // stale id from the alarm loop leaves no trace.
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetManager.getAppWidgetInfo(appWidgetId) == null) return;

                final LibSettings.AppWidgets.Theme appWidgetTheme = getAppWidgetTheme(appWidgetId);

                // One timestamp is used for both the date and the time so they cannot disagree
                // across a minute boundary.
                final long now = System.currentTimeMillis();

                if (shouldShowDate(appWidgetId)) {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_date, View.VISIBLE);
                    remoteViews.setTextColor(R.id.nw__stats_widgets__text_date, appWidgetTheme.colorScheme.color);
                    remoteViews.setTextViewText(R.id.nw__stats_widgets__text_date,
                            LibSettings.StatsAppWidgets.i.getDateFormat(context).format(now));
                    remoteViews.setInt(R.id.nw__stats_widgets__text_date, "setBackgroundResource", appWidgetTheme.resDrawableBackgroundBoxRightSide);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_date, View.INVISIBLE);
                }

                if (shouldShowTime(appWidgetId)) {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_time, View.VISIBLE);
                    remoteViews.setTextColor(R.id.nw__stats_widgets__text_time, appWidgetTheme.colorScheme.color);
                    remoteViews.setTextViewText(R.id.nw__stats_widgets__text_time,
                            LibSettings.StatsAppWidgets.i.getTimeFormat(context).format(now));
                    remoteViews.setInt(R.id.nw__stats_widgets__text_time, "setBackgroundResource", appWidgetTheme.resDrawableBackgroundBoxRightSide);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__text_time, View.INVISIBLE);
                }

                if (LibSettings.StatsBoxAppWidgets.i.areBatteryStatisticsShown(context, appWidgetId)) {
                    remoteViews.setInt(R.id.nw__stats_widgets__view_group_battery_statistics, "setBackgroundResource", appWidgetTheme.resDrawableBackgroundBoxRightSide);

                    // Registering a null receiver for the sticky battery broadcast returns the
                    // latest battery intent without subscribing to later ones.
                    final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    // The level is scaled to a percentage; for example, level 45 of scale 100
                    // gives 45, and level 150 of scale 200 gives 75.
                    int batteryPct = (int) (level * 100.0f / scale);
                    Log.d("ZZZ", "BATT = " + batteryPct + "%");

                    remoteViews.setTextColor(R.id.nw__stats_widgets__text_title_battery_statistics, appWidgetTheme.colorScheme.color);
                    remoteViews.setTextViewText(R.id.nw__stats_widgets__text_title_battery_statistics, LibSettings.StatsBoxAppWidgets.i.getBatteryText(context));

                    remoteViews.setTextColor(R.id.nw__stats_widgets__text_battery_statistics, appWidgetTheme.colorScheme.color);
                    remoteViews.setTextViewText(R.id.nw__stats_widgets__text_battery_statistics, Integer.toString(batteryPct) + "%");

                    remoteViews.setInt(R.id.nw__stats_widgets__image_battery_percent, "setBackgroundResource", appWidgetTheme.resDrawableBatterySymbol);
                    // Clamped to at least 1 so a flat battery still draws a visible sliver.
                    drawBatteryPercent(Math.max(batteryPct, 1), appWidgetTheme.colorScheme.color);
                    remoteViews.setImageViewBitmap(R.id.nw__stats_widgets__image_battery_percent, mBitmapBatteryPercent);

                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_battery_statistics, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.nw__stats_widgets__view_group_battery_statistics, View.GONE);
                }
                // A partial update merges only these view changes into what the widget already
                // shows, so the statistics groups from the last full update stay as they were.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
            }
        };
    }

}
