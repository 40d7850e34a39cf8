/*
 * Lets the user choose, for one box widget, whether the date, time, call, message and battery
 * sections show and which theme it uses. onCreate fills each switch and the theme spinner from the
 * per-widget values in LibSettings.StatsBoxAppWidgets. The save button writes them all back under
 * the same widget id, broadcasts an update for just that widget to StatsBoxAppWidgetProvider, and
 * returns RESULT_OK with the id. The base class has already read the id and set a cancelled
 * result, so leaving without saving keeps the stored values as they were.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * Settings of one stats box widget: which sections show, and its theme.
 */
public class ActivityStatsBoxAppWidgetSettings extends BaseActivityAppWidgetSettings {

    /**
     * The intent's data holds the widget id, so that each widget's PendingIntent is its own.
     */
    public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
        // PendingIntents whose intents differ only in extras count as the same one. The data URI,
        // for example appwidget:7 for widget 7, keeps one widget's PendingIntent from replacing
        // another's. The update flag tells the base class that this screen edits an existing
        // widget.
        return new Intent(context, ActivityStatsBoxAppWidgetSettings.class)
                .setData(Uri.fromParts("appwidget", Integer.toString(appWidgetId), null))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra(EXTRA_UPDATE_EXISTING_APP_WIDGET, true);
    }

    /**
     * The shared singleton takes the widget id on every call, so one instance serves every widget.
     */
    private final LibSettings.StatsBoxAppWidgets mSettings = LibSettings.StatsBoxAppWidgets.i;

    private CompoundButton mSwitchDate;
    private CompoundButton mSwitchTime;
    private CompoundButton mSwitchCalls;
    private CompoundButton mSwitchMessages;
    private CompoundButton mSwitchBattery;
    private Spinner mSpinnerTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class finishes when the intent has no widget id, and returning here avoids
        // inflating the layout and reading settings for an invalid id.
        if (isFinishing()) return;

        setContentView(R.layout.nw__stats_widgets__activity_stats_box_app_widget_settings);
        final int appWidgetId = getAppWidgetId();

        mSwitchDate = findViewById(R.id.nw__stats_widgets__switch_date);
        mSwitchDate.setChecked(mSettings.isDateShown(this, appWidgetId));
        mSwitchTime = findViewById(R.id.nw__stats_widgets__switch_time);
        mSwitchTime.setChecked(mSettings.isTimeShown(this, appWidgetId));
        mSwitchCalls = findViewById(R.id.nw__stats_widgets__switch_calls);
        mSwitchCalls.setChecked(mSettings.areCallStatisticsShown(this, appWidgetId));
        mSwitchMessages = findViewById(R.id.nw__stats_widgets__switch_messages);
        mSwitchMessages.setChecked(mSettings.areMessageStatisticsShown(this, appWidgetId));
        mSwitchBattery = findViewById(R.id.nw__stats_widgets__switch_battery);
        mSwitchBattery.setChecked(mSettings.areBatteryStatisticsShown(this, appWidgetId));

        mSpinnerTheme = findViewById(R.id.nw__stats_widgets__spinner_theme);
        mSpinnerTheme.setAdapter(ArrayAdapter.createFromResource(this, R.array.nw__stats_widgets__app_widget_theme_names,
                android.R.layout.simple_spinner_dropdown_item));
        // The stored index is a position in the theme names array, and getTheme later uses it as a
        // position in the themes array, so both arrays must list themes in the same order.
        mSpinnerTheme.setSelection(mSettings.getThemeIndex(this, appWidgetId));

        findViewById(R.id.nw__stats_widgets__button_save).setOnClickListener(view -> save());
    }

    private void save() {
        final int appWidgetId = getAppWidgetId();
        mSettings.setDateShown(this, appWidgetId, mSwitchDate.isChecked());
        mSettings.setTimeShown(this, appWidgetId, mSwitchTime.isChecked());
        mSettings.setCallStatisticsShown(this, appWidgetId, mSwitchCalls.isChecked());
        mSettings.setMessageStatisticsShown(this, appWidgetId, mSwitchMessages.isChecked());
        mSettings.setBatteryStatisticsShown(this, appWidgetId, mSwitchBattery.isChecked());
        mSettings.setThemeIndex(this, appWidgetId, mSpinnerTheme.getSelectedItemPosition());

        // The update is sent after every value is set and is addressed to only this widget id, so
        // just this widget is redrawn from the new values.
        sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, this, StatsBoxAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        // This replaces the cancelled result that the base class set, and its data carries the
        // widget id that the widget host expects back from a configure screen.
        setResult(RESULT_OK, newResultData());
        finish();
    }
}
