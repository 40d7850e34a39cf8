/*
 * A settings content provider that keeps key/value settings in a SQLite file whose name embeds
 * UID. When its database is first created it imports rows from an older settings file, then
 * deletes that file. The nested AppWidgets class builds and caches one Background per theme listed
 * in resources. It stores each widget's background index and last battery percent under keys
 * ending in the widget ID. It can also build a batch operation that deletes both keys for one
 * widget.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pririrex.libs.app_widgets.vault_droid_battery.R;
import com.pririrex.libs.commons.Themes;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.annotation.Table;
import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibSettings extends SimpleSettingsProvider {
    /**
     * The unique ID.
     */
    public static final String UID        = "66d0e4a3-1053-479b-bc64-467e3a70e605";

    /**
     * Log tag used for every error logged during the old-database import.
     */
    private static final String CLASSNAME = LibSettings.class.getName();

    /**
     * Old database file name. This will be checked and copied data from if this old dB file exists.
     */
    private static final String OLD_DB_FILE_NAME = "pip-tec-battery-widget.settings.8e3b3b2c-fcaa-47e6-9025-a66d305aaa25.sqlite";

    /**
     * Copies settings from the old database file, if it exists, into the newly created database.
     */
    @Override
    protected void onAfterDatabaseCreated(SQLiteDatabase base) {
        // The parent's setup runs first, so the import below writes into the database as the
        // parent has prepared it.
        super.onAfterDatabaseCreated(base);

        checkToCopyDataFromOldDb(base);
    }

    /**
     * Copies every key/value row from the old file's settings table into base, one insert per row.
     * Failures are logged rather than thrown, so database creation still completes. Once the file
     * has passed the existence check, it is deleted whether or not the copy succeeded.
     */
    private void checkToCopyDataFromOldDb(SQLiteDatabase base) {
        File dbFile = getContext().getDatabasePath(OLD_DB_FILE_NAME);
        // A missing, non-regular or unreadable file means there is nothing to import, and the file
        // is left untouched.
        if (dbFile == null || !dbFile.isFile() || !dbFile.canRead())
            // there's no old dB file
            return;

        try {
            SQLiteDatabase oldDb = getContext().openOrCreateDatabase(OLD_DB_FILE_NAME, Context.MODE_PRIVATE, null);
            try {
                // The table name comes from the @Table annotation on SimpleSettings, so the old
                // and new databases are read and written under the same name.
                String table = SimpleSettings.class.getAnnotation(Table.class).value();
                Cursor cursor = null;
                try {
                    cursor = oldDb.query(table, new String[]{
                            "key", "value"
                    }, null, null, null, null, null);
                    // An empty old table makes moveToFirst return false, so nothing is inserted.
                    if (cursor != null && cursor.moveToFirst()) {
                        // Both columns are in the projection, so the indexes are valid; they are
                        // looked up once, outside the loop.
                        int colKey = cursor.getColumnIndex("key");
                        int colValue = cursor.getColumnIndex("value");
                        do {
                            ContentValues v = new ContentValues();
                            v.put("key", cursor.getString(colKey));
                            v.put("value", cursor.getString(colValue));
                            // SQLiteDatabase.insert returns -1 on a failed row instead of
                            // throwing, so later rows are still copied.
                            base.insert(table, null, v);
                        } while (cursor.moveToNext());
                    } // if data
                } catch (Throwable t) {
                    // Any failure while reading stops the copy here; rows already inserted into
                    // base stay there.
                    Log.e(CLASSNAME, t.getMessage(), t);
                } finally {
                    if (cursor != null) cursor.close();
                }
            } finally {
                // The old database is closed before the outer finally deletes its file.
                oldDb.close();
            }
        } catch (SQLiteException e) {
            // A failure to open the old file is logged; the finally block still deletes it.
            Log.e(CLASSNAME, e.getMessage(), e);
        } finally {
            // Deleting the file makes the import a one-time step; deleteOnExit additionally
            // schedules deletion when the JVM exits.
            dbFile.delete();
            dbFile.deleteOnExit();
        }
    }

    @Override
    protected String getDatabaseFileName() {
        // Yields "vault_droid_battery.settings.66d0e4a3-1053-479b-bc64-467e3a70e605.sqlite".
        return "vault_droid_battery.settings." + UID + ".sqlite";
    }

    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    public static final class AppWidgets {
        private AppWidgets() {
        }

        /*
         * Start region backgrounds
         */
        private static List<Background> mBackgrounds;

        /**
         * Builds the list on the first call and caches it in a static field, so later calls return
         * the same list whatever context they pass.
         */
        public static List<Background> getBackgrounds(Context context) {
            if (mBackgrounds != null) return mBackgrounds;

            // Each entry is a theme style resource ID, and its position in this array becomes the
            // background index stored per widget.
            final TypedArray themeArray = context.getResources().obtainTypedArray(R.array.nw__vault_droid_battery__app_widget_themes);
            try {
                List<Background> ret = new ArrayList<Background>();

                for (int i = 0; i < themeArray.length(); ++i) {
                    // Yields 0 when the entry is not a resource reference.
                    int resTheme = themeArray.getResourceId(i, 0);
                    Themes.ColorScheme colorScheme = Themes.ColorScheme.getColorScheme(context, resTheme);

                    /*
                     * Obtain background resources.
                     */
                    final TypedArray bgrStyleable = context.obtainStyledAttributes(resTheme, R.styleable.Nw_VaultDroidBattery__Theme);
                    // Each drawable ID is 0 if the theme does not define that attribute.
                    int resDrawableBattery20Percent = bgrStyleable.getResourceId(R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_20__4x4, 0);
                    int resDrawableBattery40Percent = bgrStyleable.getResourceId(R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_40__4x4, 0);
                    int resDrawableBattery60Percent = bgrStyleable.getResourceId(R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_60__4x4, 0);
                    int resDrawableBattery80Percent = bgrStyleable.getResourceId(R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_80__4x4, 0);
                    int resDrawableBattery100Percent = bgrStyleable.getResourceId(R.styleable.Nw_VaultDroidBattery__Theme_nw__vault_droid_battery__bgr__battery_100__4x4, 0);
                    bgrStyleable.recycle();

                    // Added in loop order, so list position i matches theme i in the resource
                    // array.
                    ret.add(new Background(colorScheme,
                            resDrawableBattery20Percent,
                            resDrawableBattery40Percent,
                            resDrawableBattery60Percent,
                            resDrawableBattery80Percent,
                            resDrawableBattery100Percent));
                }

                // The cache is assigned only after the whole loop succeeds, so an exception leaves
                // it null and the next call rebuilds it.
                mBackgrounds = ret;
            } finally {
                // Recycled even when building fails.
                themeArray.recycle();
            }// finalize

            return mBackgrounds;
        }

        /**
         * One theme's colour scheme plus its background drawables for the 20, 40, 60, 80 and 100
         * percent battery levels.
         */
        public static class Background {
            /**
             * Size in dip of the edge.
             */
            public static final float BATTERY_SYMBOL_BORDER_SIZE_DIP = 2.5F;

            public static final float TEXT_SIZE_SP                   = 11.5F;

            public static final float BATTERY_SYMBOL_HEIGHT_SP       = 10.0F;

            public final Themes.ColorScheme colorScheme;
            public final int resDrawableBattery20Percent;
            public final int resDrawableBattery40Percent;
            public final int resDrawableBattery60Percent;
            public final int resDrawableBattery80Percent;
            public final int resDrawableBattery100Percent;

            Background(Themes.ColorScheme colorScheme, int resDrawableBattery20Percent, int resDrawableBattery40Percent,
                      int resDrawableBattery60Percent, int resDrawableBattery80Percent, int resDrawableBattery100Percent) {
                this.colorScheme = colorScheme;
                this.resDrawableBattery20Percent = resDrawableBattery20Percent;
                this.resDrawableBattery40Percent = resDrawableBattery40Percent;
                this.resDrawableBattery60Percent = resDrawableBattery60Percent;
                this.resDrawableBattery80Percent = resDrawableBattery80Percent;
                this.resDrawableBattery100Percent = resDrawableBattery100Percent;
            }
        }
        /*
         * End region backgrounds
         */

        /*
         * Start region app widget's settings
         */
        private static final String KEY_PREFIX = "appwidgets.";

        /**
         * Using this key to store background index, e.g: {@link #KEY_BACKGROUND_INDEX} + "." + appWidgetId.
         */
        private static final String KEY_BACKGROUND_INDEX = KEY_PREFIX + "background_index";

        /**
         * Last-known battery percent, e.g: {@link #KEY_LAST_BATTERY_PERCENT} + "." + appWidgetId.
         */
        private static final String KEY_LAST_BATTERY_PERCENT = KEY_PREFIX + "last_battery_percent";

        /**
         * For widget 42 the key is "appwidgets.background_index.42".
         */
        public static final void setBackgroundIndex(Context context, int appWidgetId, int backgroundIndex) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_BACKGROUND_INDEX + "." + appWidgetId, backgroundIndex);
        }

        public static final int getBackgroundIndex(Context context, int appWidgetId) {
            // Returns -1 when no index has been stored for this widget.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_BACKGROUND_INDEX + "." + appWidgetId, -1);
        }

        public static final Background getBackground(Context context, int appWidgetId) {
            List<Background> backgrounds = getBackgrounds(context);
            int backgroundIndex = getBackgroundIndex(context, appWidgetId);

            // An unset or stale index falls back to the first background: with 5 backgrounds, a
            // stored -1 or 7 becomes 0.
            if (backgroundIndex < 0 || backgroundIndex >= backgrounds.size()) backgroundIndex = 0;

            return backgrounds.get(backgroundIndex);
        }

        public static final void setLastBatteryPercent(Context context, int appWidgetId, int batteryPercent) {
            SimpleSettings.setValue(context, LibSettings.class, KEY_LAST_BATTERY_PERCENT + "." + appWidgetId, batteryPercent);
        }

        public static final int getLastBatteryPercent(Context context, int appWidgetId) {
            // Returns -1 when no percent has been stored for this widget.
            return SimpleSettings.getInt(context, LibSettings.class, KEY_LAST_BATTERY_PERCENT + "." + appWidgetId, -1);
        }
        
        /**
         * Builds, but does not apply, a delete against this provider's settings URI. Its selection
         * matches either of the widget's two keys, each quoted by sqlEscapeString; for widget 42
         * it matches "appwidgets.background_index.42" or "appwidgets.last_battery_percent.42".
         */
        public static final ContentProviderOperation getCpoToDeleteAppWidgetSettings(Context context, int appWidgetId) {
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, LibSettings.class, SimpleSettings.class))
                    .withSelection("key=" + DatabaseUtils.sqlEscapeString(KEY_BACKGROUND_INDEX + "." + appWidgetId)
                            + " OR key=" + DatabaseUtils.sqlEscapeString(KEY_LAST_BATTERY_PERCENT + "." + appWidgetId),
                            null)
                    .build();
        }
        /*
         * End region app widget's settings
         */
    }
}
