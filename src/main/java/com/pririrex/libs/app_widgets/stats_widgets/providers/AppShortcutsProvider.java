/*
 * Declares the two tables behind the list widgets' app shortcuts, both tied to a widget id and a
 * group id. Shortcut rows name a launchable activity by package and class, with its display
 * labels, and group rows give each group its title. The nested classes only carry the @Table
 * declarations and cannot be instantiated outside them.
 */
package com.pririrex.libs.app_widgets.stats_widgets.providers;

import haibison.android.simpleprovider.SimpleProvider;
import haibison.android.simpleprovider.annotation.Table;

/**
 * App shortcuts of the stats list widgets, in groups.
 */
public class AppShortcutsProvider extends SimpleProvider {

    @Table(value = "app_shortcuts", columns = "app_widget_id INTEGER, group_id INTEGER, package_name TEXT, "
            + "activity_class_name TEXT, activity_display_name TEXT, display_name TEXT")
    public static final class AppShortcuts {
        private AppShortcuts() {
        }
    }

    @Table(value = "app_shortcut_groups", columns = "app_widget_id INTEGER, group_id INTEGER, group_title TEXT")
    public static final class AppShortcutGroups {
        private AppShortcutGroups() {
        }
    }

    @Override
    protected String getDatabaseFileName() {
        // This database file is separate from the one LibSettings uses for settings.
        return "stats_widgets.app_shortcuts.sqlite";
    }
}
