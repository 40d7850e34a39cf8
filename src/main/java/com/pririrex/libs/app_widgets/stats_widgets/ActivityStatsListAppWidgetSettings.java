/*
 * Shows the app shortcut settings of one list widget by hosting
 * FragmentStatsListAppWidgetAppShortcuts as the whole content, passing it the widget id and
 * whether an existing widget is being edited.
 */
package com.pririrex.libs.app_widgets.stats_widgets;

import android.os.Bundle;

import com.pririrex.libs.app_widgets.stats_widgets.fragments.FragmentStatsListAppWidgetAppShortcuts;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

/**
 * The app shortcuts of a stats list widget.
 */
public class ActivityStatsListAppWidgetSettings extends BaseActivityAppWidgetSettings {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores it and adding it again would stack a second copy. It is
        // skipped when the base class finished for lack of a widget id.
        if (!isFinishing() && savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                    FragmentStatsListAppWidgetAppShortcuts.newInstance(getAppWidgetId(), isUpdatingExistingAppWidget()))
                    .commit();
    }
}
