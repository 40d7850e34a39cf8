/*
 * Robolectric tests for the box widget provider, plus static helpers that the settings-screen
 * tests reuse. addWidget binds a widget in the shadow AppWidgetManager after sending a sticky
 * battery state. update sends APPWIDGET_UPDATE to the provider and drains the main looper, and
 * viewOf reads the view the shadow built from the last pushed RemoteViews. The tests cover which
 * sections are shown, the theme colour, the tap intent of each widget, the repeating clock alarm
 * and per-widget deletion of settings.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StatsBoxAppWidgetProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LibSettings.StatsBoxAppWidgets settings = LibSettings.StatsBoxAppWidgets.i;

    /**
     * Adds a box widget as a launcher does, bound with its provider info, on a device whose
     * battery is at 37 of 50.
     */
    public static int addWidget(Application context) {
        // Sent sticky so that a later read of the battery state finds it. Level 37 of scale 50 is
        // 37 * 100 / 50 = 74, which is the "74%" the update test expects.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // createWidget gives a new id on each call, so two calls give two separate widgets.
        final int appWidgetId = widgets.createWidget(StatsBoxAppWidgetProvider.class, R.layout.nw__stats_widgets__stats_box_app_widget);
        final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, StatsBoxAppWidgetProvider.class);
        info.initialLayout = R.layout.nw__stats_widgets__stats_box_app_widget;
        // Binding with provider info ties the id to this provider's component and layout.
        widgets.addBoundWidget(appWidgetId, info);
        return appWidgetId;
    }

    public static void update(Application context, int... appWidgetIds) {
        // The explicit component sends the update to this provider only, for exactly the given
        // ids.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, StatsBoxAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds));
        // The broadcast is handled on the main looper, so idling ensures the update has run before
        // the caller reads the view.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View viewOf(Application context, int appWidgetId) {
        // Gives the view the shadow built from the last RemoteViews pushed for the widget.
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId);
    }

    /**
     * Runs the main looper until the condition holds, for batches applied off the main thread.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round drains the main looper so that
        // results posted back from worker threads get applied.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void updateShowsEnabledSectionsInWidgetsTheme() {
        final int appWidgetId = addWidget(context);
        // The theme is set before the update, so the date colour and the battery bar must both
        // take theme 1's colour.
        settings.setThemeIndex(context, appWidgetId, 1);
        update(context, appWidgetId);

        final View view = viewOf(context, appWidgetId);
        final int amber = LibSettings.AppWidgets.getThemes(context).get(1).colorScheme.color;
        final TextView date = view.findViewById(R.id.nw__stats_widgets__text_date);
        // The progress bar is gone once the update has finished drawing.
        assertEquals(View.GONE, view.findViewById(R.id.nw__stats_widgets__progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group__date_time).getVisibility());
        assertEquals(settings.getDateFormat(context).format(System.currentTimeMillis()), date.getText().toString());
        assertEquals(amber, date.getCurrentTextColor());
        assertEquals(View.VISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group_call_statistics).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group_message_statistics).getVisibility());
        assertEquals("Battery", ((TextView) view.findViewById(R.id.nw__stats_widgets__text_title_battery_statistics)).getText().toString());
        assertEquals("74%", ((TextView) view.findViewById(R.id.nw__stats_widgets__text_battery_statistics)).getText().toString());
        final ImageView bar = view.findViewById(R.id.nw__stats_widgets__image_battery_percent);
        // The battery bar is drawn into a bitmap; its top-left pixel must have the theme colour.
        assertEquals(amber, ((BitmapDrawable) bar.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void updateHidesDisabledSections() {
        final int appWidgetId = addWidget(context);
        settings.setDateShown(context, appWidgetId, false);
        settings.setTimeShown(context, appWidgetId, false);
        settings.setCallStatisticsShown(context, appWidgetId, false);
        settings.setMessageStatisticsShown(context, appWidgetId, false);
        settings.setBatteryStatisticsShown(context, appWidgetId, false);
        update(context, appWidgetId);

        final View view = viewOf(context, appWidgetId);
        // With date and time both off, the whole date/time group is GONE, while the date text
        // itself is only INVISIBLE.
        assertEquals(View.GONE, view.findViewById(R.id.nw__stats_widgets__view_group__date_time).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.nw__stats_widgets__text_date).getVisibility());
        // Hidden call and message sections keep their space (INVISIBLE), but the battery section
        // is removed (GONE).
        assertEquals(View.INVISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group_call_statistics).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group_message_statistics).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.nw__stats_widgets__view_group_battery_statistics).getVisibility());
    }

    @Test
    public void tapOpensSettingsOfEachWidget() {
        final int first = addWidget(context);
        final int second = addWidget(context);
        update(context, first, second);

        // The widgets are checked in the reverse of their update order, so each tap must carry its
        // own id, not that of the last widget drawn.
        for (int appWidgetId : new int[]{second, first}) {
            viewOf(context, appWidgetId).findViewById(R.id.nw__stats_widgets__root).performClick();
            // Each call returns the next activity started, in order.
            final Intent started = shadowOf(context).getNextStartedActivity();
            assertEquals(appWidgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void clockRunsWhileWidgetsExist() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Application.ALARM_SERVICE));
        // The provider is called directly, so onReceive runs at once without a broadcast.
        final StatsBoxAppWidgetProvider provider = new StatsBoxAppWidgetProvider();
        addWidget(context);

        // Enabling schedules a repeating alarm every 60,000 ms for the clock.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(60_000, alarm.getIntervalMs());
        // The alarm's own intent is handed back to the provider to check that it handles its tick.
        provider.onReceive(context, shadowOf(alarm.operation).getSavedIntent());

        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling cancels the alarm, so nothing remains scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void deletingWidgetDeletesOnlyItsSettings() throws InterruptedException {
        final int deleted = addWidget(context);
        final int kept = addWidget(context);
        settings.setDateShown(context, deleted, false);
        // Both widgets start from a non-default value, so a reset is visible on the deleted one
        // only.
        settings.setDateShown(context, kept, false);

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, StatsBoxAppWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, deleted));
        // The deletion is applied off the main thread, so the test polls until the deleted widget
        // reads its default again; the kept one must still read false.
        idleUntil(() -> settings.isDateShown(context, deleted));
        assertFalse(settings.isDateShown(context, kept));
    }
}
