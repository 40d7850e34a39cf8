/*
 * Tests of the battery widget's settings store. They check per-widget background index and last
 * battery percent, with fallbacks when a value is unset or out of range. They also check deletion
 * of one widget's settings through a provider batch, the background list built from resources, and
 * the one-time copy of an older settings database.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pririrex.libs.app_widgets.vault_droid_battery.R;
import com.pririrex.libs.app_widgets.vault_droid_battery.utils.LibSettings.AppWidgets;

import haibison.android.simpleprovider.SimpleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibSettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void perWidgetSettingsWithFallbackAndDeletion() throws Exception {
        final List<AppWidgets.Background> backgrounds = AppWidgets.getBackgrounds(context);
        // An unset index reads -1, yet getBackground falls back to the first background.
        assertEquals(-1, AppWidgets.getBackgroundIndex(context, 1));
        assertSame(backgrounds.get(0), AppWidgets.getBackground(context, 1));
        AppWidgets.setBackgroundIndex(context, 1, 1);
        // Index 5 is past the two backgrounds, so widget 2 gets background 0 while its stored raw
        // index stays 5.
        AppWidgets.setBackgroundIndex(context, 2, 5);
        assertSame(backgrounds.get(1), AppWidgets.getBackground(context, 1));
        assertSame(backgrounds.get(0), AppWidgets.getBackground(context, 2));
        // An unset percent reads -1.
        assertEquals(-1, AppWidgets.getLastBatteryPercent(context, 1));
        AppWidgets.setLastBatteryPercent(context, 1, 42);
        AppWidgets.setLastBatteryPercent(context, 2, 7);
        assertEquals(42, AppWidgets.getLastBatteryPercent(context, 1));

        // The delete operation for widget 1 is applied as a batch on the store's own authorities.
        // Only widget 1's keys are cleared; widget 2 keeps 5 and 7.
        context.getContentResolver().applyBatch(SimpleProvider.getAuthorities(context, LibSettings.class),
                new ArrayList<>(Collections.singletonList(AppWidgets.getCpoToDeleteAppWidgetSettings(context, 1))));
        assertEquals(-1, AppWidgets.getBackgroundIndex(context, 1));
        assertEquals(-1, AppWidgets.getLastBatteryPercent(context, 1));
        assertEquals(5, AppWidgets.getBackgroundIndex(context, 2));
        assertEquals(7, AppWidgets.getLastBatteryPercent(context, 2));
    }

    @Test
    public void backgroundsFollowThemeArray() {
        final List<AppWidgets.Background> backgrounds = AppWidgets.getBackgrounds(context);
        // There is one background per theme entry, each with its own colour, and all of them share
        // the same five battery-level drawables.
        assertEquals(2, backgrounds.size());
        assertEquals(0xFF33FF66, backgrounds.get(0).colorScheme.color);
        assertEquals(0xFFFFB000, backgrounds.get(1).colorScheme.color);
        for (AppWidgets.Background background : backgrounds) {
            assertEquals(R.drawable.nw__vault_droid_battery__bgr__battery_20__4x4, background.resDrawableBattery20Percent);
            assertEquals(R.drawable.nw__vault_droid_battery__bgr__battery_40__4x4, background.resDrawableBattery40Percent);
            assertEquals(R.drawable.nw__vault_droid_battery__bgr__battery_60__4x4, background.resDrawableBattery60Percent);
            assertEquals(R.drawable.nw__vault_droid_battery__bgr__battery_80__4x4, background.resDrawableBattery80Percent);
            assertEquals(R.drawable.nw__vault_droid_battery__bgr__battery_100__4x4, background.resDrawableBattery100Percent);
        }
    }

    @Test
    public void firstCreationCopiesOldDatabaseAndDeletesIt() {
        // The older database is written before anything reads LibSettings in this test. Its keys
        // end in the widget id, and its values are stored as text.
        final String oldName = "pip-tec-battery-widget.settings.8e3b3b2c-fcaa-47e6-9025-a66d305aaa25.sqlite";
        final SQLiteDatabase old = context.openOrCreateDatabase(oldName, 0, null);
        old.execSQL("CREATE TABLE simple_settings (key TEXT, value TEXT)");
        final ContentValues values = new ContentValues();
        values.put("key", "appwidgets.background_index.3");
        values.put("value", "1");
        old.insert("simple_settings", null, values);
        values.put("key", "appwidgets.last_battery_percent.3");
        values.put("value", "55");
        old.insert("simple_settings", null, values);
        old.close();

        // The first read copies the old rows, turning the text "1" and "55" into ints, and then
        // deletes the old file.
        assertEquals(1, AppWidgets.getBackgroundIndex(context, 3));
        assertEquals(55, AppWidgets.getLastBatteryPercent(context, 3));
        assertFalse(context.getDatabasePath(oldName).exists());
    }
}
