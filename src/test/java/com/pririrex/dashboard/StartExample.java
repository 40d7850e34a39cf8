/*
 * Drives the manifest's screens under Robolectric in order. It opens the settings activity, then
 * adds a box widget, updates it and walks its rendered view, then opens both widget settings
 * screens for that same widget id. The visible TextView texts of each screen are printed
 * recursively, giving a plain-text picture of what a user would see.
 */
package com.pririrex.dashboard;

import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.addWidget;
import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.update;
import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.viewOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsBoxAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsListAppWidgetSettings;
import com.pririrex.piptec.pipboy_live_wallpaper.ActivitySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each entry of the manifest as Android does, with Robolectric as the host, and prints the
 * texts each shows. The README's start command runs it; {@code mvn test} does not, and it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws InterruptedException {
        final Application context = RuntimeEnvironment.getApplication();
        print("ActivitySettings", Robolectric.buildActivity(ActivitySettings.class).setup().get());

        // The settings screens below need a real widget id, since the base class finishes at once
        // without one.
        final int appWidgetId = addWidget(context);
        update(context, appWidgetId);
        System.out.println("== StatsBoxAppWidgetProvider, widget " + appWidgetId);
        printTexts(viewOf(context, appWidgetId));

        // The update intent marks the widget as existing, while the list screen gets only the id,
        // so it opens as it would for a new widget.
        print("ActivityStatsBoxAppWidgetSettings", Robolectric.buildActivity(ActivityStatsBoxAppWidgetSettings.class,
                ActivityStatsBoxAppWidgetSettings.newIntentToUpdateAppWidget(context, appWidgetId)).setup().get());
        print("ActivityStatsListAppWidgetSettings", Robolectric.buildActivity(ActivityStatsListAppWidgetSettings.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get());
    }

    private static void print(String name, Activity activity) throws InterruptedException {
        // The pause gives work on other threads time to post back, and idle then runs everything
        // queued on the main looper, so fragments and list adapters have filled their views before
        // the texts are read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + name);
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Any view that is not VISIBLE cuts off its whole subtree, so only on-screen texts print,
        // and ViewGroups are walked depth first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
