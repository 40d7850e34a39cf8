/*
 * Robolectric tests of the box widget's settings screen. Each test gets a bound widget and pushes
 * one update so the widget has a view. It then opens the settings activity with an intent and
 * changes its controls. Afterwards it checks what the activity returns, what settings are stored
 * for that widget id and how the widget view looks. Saving must store the settings and redraw the
 * widget. Leaving without saving must keep the defaults, and an intent with no widget id makes the
 * activity finish at once.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.addWidget;
import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.update;
import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.viewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityStatsBoxAppWidgetSettingsTest {
    /**
     * JUnit makes a new instance for each test, so these initialisers run again and every test
     * works on a widget id of its own.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final LibSettings.StatsBoxAppWidgets settings = LibSettings.StatsBoxAppWidgets.i;
    /**
     * addWidget also sends the sticky battery broadcast that the widget reads when it draws.
     */
    private final int appWidgetId = addWidget(context);

    /**
     * Updates first, so the widget view exists before the activity runs. The controls are only
     * changed while the activity stays open: calls and battery are switched off and theme position
     * 1 is selected. Messages are left as they are, and nothing is stored until the save button is
     * clicked.
     */
    private Activity open(Intent intent) {
        update(context, appWidgetId);
        final Activity activity = Robolectric.buildActivity(ActivityStatsBoxAppWidgetSettings.class, intent).setup().get();
        if (!activity.isFinishing()) {
            ((Switch) activity.findViewById(R.id.nw__stats_widgets__switch_calls)).setChecked(false);
            ((Switch) activity.findViewById(R.id.nw__stats_widgets__switch_battery)).setChecked(false);
            ((Spinner) activity.findViewById(R.id.nw__stats_widgets__spinner_theme)).setSelection(1);
        }
        return activity;
    }

    @Test
    public void savingStoresSettingsAndUpdatesWidget() {
        final Activity activity = open(ActivityStatsBoxAppWidgetSettings.newIntentToUpdateAppWidget(context, appWidgetId));
        activity.findViewById(R.id.nw__stats_widgets__button_save).performClick();
        // The click's follow-up work is posted to the main looper, so the looper is drained before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent must carry the same widget id, with -1 as the default, so a missing
        // extra fails the check.
        assertEquals(appWidgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertFalse(settings.areCallStatisticsShown(context, appWidgetId));
        // Stays true because open never touches the message switch, so its default is stored.
        assertTrue(settings.areMessageStatisticsShown(context, appWidgetId));
        assertEquals(1, settings.getThemeIndex(context, appWidgetId));

        final View view = viewOf(context, appWidgetId);
        // A hidden call section keeps its space (INVISIBLE), while a hidden battery section is
        // removed from the layout (GONE).
        assertEquals(View.INVISIBLE, view.findViewById(R.id.nw__stats_widgets__view_group_call_statistics).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.nw__stats_widgets__view_group_battery_statistics).getVisibility());
        // The date text takes the colour of theme 1, which open selected.
        assertEquals(0xFFFFB000, ((TextView) view.findViewById(R.id.nw__stats_widgets__text_date)).getCurrentTextColor());
    }

    @Test
    public void leavingWithoutSavingKeepsSettings() {
        final Activity activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        // Finishing without a click on save must leave the edits made by open unstored: calls
        // still shown, theme 0 and the battery section still visible.
        activity.finish();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(settings.areCallStatisticsShown(context, appWidgetId));
        assertEquals(0, settings.getThemeIndex(context, appWidgetId));
        assertEquals(View.VISIBLE, viewOf(context, appWidgetId)
                .findViewById(R.id.nw__stats_widgets__view_group_battery_statistics).getVisibility());

        // A bare intent has no widget id, so the activity finishes during setup and open skips the
        // control edits.
        assertTrue(open(new Intent()).isFinishing());
    }
}
