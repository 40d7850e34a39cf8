/*
 * Robolectric tests for the app-shortcut list in the list widget's settings screen. Before each
 * test, two launchable activities, Clock and Notes, are registered in the shadow package manager.
 * Rows are written straight into AppShortcutsProvider, and the activity is opened for widget 7.
 * Helpers then drive the options menu, each row's toolbar menu, the activity picker and the
 * confirm dialogs. Provider writes and list loads finish off the main thread, so tests poll with
 * idleUntil until the adapter or the stored rows match, then read the provider back to check each
 * column.
 */
package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import static com.pririrex.libs.app_widgets.stats_widgets.receivers.StatsBoxAppWidgetProviderTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pririrex.libs.app_widgets.stats_widgets.ActivityStatsListAppWidgetSettings;
import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.providers.AppShortcutsProvider;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;

import haibison.android.simpleprovider.SimpleContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentStatsListAppWidgetAppShortcutsTest {
    /**
     * Every test works on widget 7; WIDGET + 1 stands for another widget whose rows must survive.
     */
    private static final int WIDGET = 7;
    private final Application context = RuntimeEnvironment.getApplication();
    private final ComponentName clock = new ComponentName("com.example.clock", "com.example.clock.Main");
    private final ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
    private ActivityStatsListAppWidgetSettings activity;

    @Before
    public void installLaunchableApps() throws Exception {
        for (ComponentName app : new ComponentName[]{clock, notes}) {
            // The label is what the picker lists and what ends up in activity_display_name. The
            // tests rely on position 0 being Clock and position 1 being Notes.
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(app).nonLocalizedLabel = app == clock ? "Clock" : "Notes";
            final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The MAIN/LAUNCHER filter makes the activity show up among launchable apps, which is
            // what the picker lists.
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
    }

    /**
     * Group rows get only a title. Shortcut rows always point at the Notes activity, and name goes
     * only into display_name, so display_name can differ from activity_display_name.
     */
    private void insert(Class<?> table, int appWidgetId, int groupId, String name) {
        final ContentValues values = new ContentValues();
        values.put("app_widget_id", appWidgetId);
        values.put("group_id", groupId);
        if (table == AppShortcutsProvider.AppShortcutGroups.class) {
            values.put("group_title", name);
        } else {
            values.put("package_name", notes.getPackageName());
            values.put("activity_class_name", notes.getClassName());
            values.put("activity_display_name", "Notes");
            values.put("display_name", name);
        }
        context.getContentResolver().insert(SimpleContract.getContentUri(context, AppShortcutsProvider.class, table), values);
    }

    /**
     * The values of a column of a widget's rows, in insertion order.
     */
    private List<String> column(Class<?> table, int appWidgetId, String column) {
        // Every value is read as a string, so a group_id of 0 prints as "[0]". Sorting by _id
        // gives insertion order.
        final List<String> values = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(SimpleContract.getContentUri(context,
                AppShortcutsProvider.class, table), null, "app_widget_id=" + appWidgetId, null, "_id")) {
            while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return values;
    }

    private List<String> shortcuts(String column) {
        return column(AppShortcutsProvider.AppShortcuts.class, WIDGET, column);
    }

    /**
     * The intent carries only the widget id. The helper waits until the adapter holds
     * shownShortcuts items, which counts only the selected group. For example, two rows in groups
     * 0 and 1 show as 1.
     */
    private RecyclerView open(int shownShortcuts) throws InterruptedException {
        activity = Robolectric.buildActivity(ActivityStatsListAppWidgetSettings.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET)).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.nw__stats_widgets__recycler);
        idleUntil(() -> recycler.getAdapter().getItemCount() == shownShortcuts);
        return recycler;
    }

    private View row(RecyclerView recycler, int position) {
        // Rows are bound only after a measure and layout pass at a fixed 480x800. Without that
        // pass, findViewHolderForAdapterPosition can give null.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row has its own toolbar menu; the command always goes to the first row.
     */
    private void rowCommand(RecyclerView recycler, int id) {
        ((Toolbar) row(recycler, 0).findViewById(R.id.nw__stats_widgets__toolbar_commands)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int position) {
        // Takes the newest dialog as the picker and clicks its list item at that position, with no
        // item view.
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.nw_commons__list)).performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void confirm(String text) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the text into the first child of the dialog's custom view. Null leaves the dialog
        // as it is, for a plain yes/no confirmation.
        if (text != null) ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addShortcutFromPicker() throws Exception {
        final RecyclerView recycler = open(0);
        clickMenu(R.id.nw__stats_widgets__action_add);
        // Position 1 is Notes, so the new row takes its package, name and group 0, since there are
        // no group tabs.
        pick(1);

        idleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals("[Notes]", shortcuts("display_name").toString());
        assertEquals("[com.example.notes]", shortcuts("package_name").toString());
        assertEquals("[0]", shortcuts("group_id").toString());
        assertEquals("Notes", ((Toolbar) row(recycler, 0).findViewById(R.id.nw__stats_widgets__toolbar_commands)).getTitle());
        // The picker must close once the pick is made.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickedActivityThatNoLongerResolvesWritesNothing() throws Exception {
        open(0);
        clickMenu(R.id.nw__stats_widgets__action_add);
        // The package is removed after the picker opened but before the pick, so the picked
        // activity no longer resolves.
        shadowOf(context.getPackageManager()).removePackage(notes.getPackageName());
        pick(1);

        // There is no condition to poll for an absence, so the test waits a fixed time before
        // checking that no row was written.
        Thread.sleep(100);
        assertEquals(0, shortcuts("_id").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeShortcutsActivity() throws Exception {
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 0, "Memo");
        final RecyclerView recycler = open(1);
        rowCommand(recycler, R.id.nw__stats_widgets__action_pick_activity);
        // Position 0 is Clock, so package, class, activity name and display name must all switch
        // to Clock, replacing "Memo".
        pick(0);

        idleUntil(() -> shortcuts("package_name").equals(List.of("com.example.clock")));
        assertEquals("[com.example.clock.Main]", shortcuts("activity_class_name").toString());
        assertEquals("[Clock]", shortcuts("activity_display_name").toString());
        assertEquals("[Clock]", shortcuts("display_name").toString());
    }

    @Test
    public void renameShortcut() throws Exception {
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 0, "Notes");
        final RecyclerView recycler = open(1);
        row(recycler, 0).findViewById(R.id.nw__stats_widgets__view_group_app_display_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm("Memo");

        // Renaming touches only display_name; activity_display_name keeps the label of the
        // activity.
        idleUntil(() -> shortcuts("display_name").equals(List.of("Memo")));
        assertEquals("[Notes]", shortcuts("activity_display_name").toString());
    }

    @Test
    public void removeShortcut() throws Exception {
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 0, "Notes");
        final RecyclerView recycler = open(1);
        rowCommand(recycler, R.id.nw__stats_widgets__action_remove);

        idleUntil(() -> recycler.getAdapter().getItemCount() == 0);
        assertEquals(0, shortcuts("_id").size());
    }

    @Test
    public void clearAllAfterConfirmationLeavesOtherWidgets() throws Exception {
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 0, "Notes");
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 1, "Notes");
        // The first two rows belong to widget 7 in groups 0 and 1; only group 0's row is listed,
        // hence open(1). The third belongs to another widget.
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET + 1, 0, "Notes");
        open(1);
        clickMenu(R.id.nw__stats_widgets__action_clear);
        confirm(null);

        // Clearing removes both of widget 7's rows, including the unlisted group 1 row, while the
        // other widget's row stays.
        idleUntil(() -> shortcuts("_id").isEmpty());
        assertEquals(1, column(AppShortcutsProvider.AppShortcuts.class, WIDGET + 1, "_id").size());
    }

    @Test
    public void clearAllOfEmptyListAsksNothing() throws Exception {
        open(0);
        clickMenu(R.id.nw__stats_widgets__action_clear);
        // With an empty list, clear shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void groupTabsListTheirShortcutsAndRenameSelectedGroup() throws Exception {
        insert(AppShortcutsProvider.AppShortcutGroups.class, WIDGET, 1, "Work");
        insert(AppShortcutsProvider.AppShortcutGroups.class, WIDGET, 2, "Games");
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 2, "Chess");
        // Opens with 0 rows listed: the first tab, group 1 "Work", is selected, and the only
        // shortcut is in group 2.
        final RecyclerView recycler = open(0);
        final TabLayout tabs = activity.findViewById(R.id.nw__stats_widgets__tab_layout__app_shortcut_groups);
        idleUntil(() -> tabs.getTabCount() == 2);
        // The tab strip is shown once there are groups.
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Selecting the second tab, group 2 "Games", lists its single shortcut.
        tabs.getTabAt(1).select();
        idleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals("Chess", ((TextView) row(recycler, 0).findViewById(R.id.nw__stats_widgets__text_app_display_name)).getText());

        clickMenu(R.id.nw__stats_widgets__action_rename_group);
        confirm("Fun");
        // Only the selected group is renamed; "Work" keeps its title and stays first in _id order.
        idleUntil(() -> column(AppShortcutsProvider.AppShortcutGroups.class, WIDGET, "group_title").equals(List.of("Work", "Fun")));
    }

    @Test
    public void setAdapterThemeRecoloursOpenList() throws Exception {
        insert(AppShortcutsProvider.AppShortcuts.class, WIDGET, 0, "Notes");
        final RecyclerView recycler = open(1);
        final LibSettings.AppWidgets.Theme amber = LibSettings.AppWidgets.getThemes(context).get(1);
        // A static call re-colours the list that is already open, without reopening the screen.
        FragmentStatsListAppWidgetAppShortcuts.setAdapterTheme(context, amber);

        assertEquals(amber.colorScheme.color, ((TextView) row(recycler, 0)
                .findViewById(R.id.nw__stats_widgets__text_app_display_name)).getCurrentTextColor());
    }
}
