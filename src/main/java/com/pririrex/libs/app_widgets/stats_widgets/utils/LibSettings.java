/*
 * Stores every stats widget setting as an int through SimpleSettings, under a key built from the
 * widget id, in its own settings database. The nested classes form a chain. AppWidgets builds the
 * theme list from resources, StatsAppWidgets adds the date, time and theme values shared by box
 * and list widgets, and StatsBoxAppWidgets adds the call, message and battery switches plus a
 * delete operation for one widget's keys. Callers use the static i singletons, which have no
 * fields and take a Context and widget id on each call; the theme list is the only value kept
 * between calls.
 */
package com.pririrex.libs.app_widgets.stats_widgets.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.commons.Themes;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the stats widgets, per widget id. Keys are "appwidgets." + appWidgetId + "." + name.
 */
public class LibSettings extends SimpleSettingsProvider {

    @Override
    protected String getDatabaseFileName() {
        // Kept apart from the app shortcuts database file.
        return "stats_widgets.settings.sqlite";
    }

    /**
     * Constructors in this chain are package-private, so callers outside the package reach these
     * settings through the i singletons.
     */
    public static class AppWidgets {
        AppWidgets() {
        }

        /**
         * A resolved theme holds its text colour and the drawable ids for the box's right side and
         * the battery symbol, each zero when the theme style does not set it.
         */
        public static class Theme implements Parcelable {
            public final Themes.ColorScheme colorScheme;
            public final int resDrawableBackgroundBoxRightSide;
            public final int resDrawableBatterySymbol;

            Theme(Themes.ColorScheme colorScheme, int resDrawableBackgroundBoxRightSide, int resDrawableBatterySymbol) {
                this.colorScheme = colorScheme;
                this.resDrawableBackgroundBoxRightSide = resDrawableBackgroundBoxRightSide;
                this.resDrawableBatterySymbol = resDrawableBatterySymbol;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The three ints are written in the order CREATOR reads them back, and the colour
                // value is all that a ColorScheme holds.
                dest.writeInt(colorScheme.color);
                dest.writeInt(resDrawableBackgroundBoxRightSide);
                dest.writeInt(resDrawableBatterySymbol);
            }

            public static final Creator<Theme> CREATOR = new Creator<Theme>() {
                @Override
                public Theme createFromParcel(Parcel source) {
                    // Java evaluates arguments left to right, so the three reads line up with the
                    // write order.
                    return new Theme(new Themes.ColorScheme(source.readInt()), source.readInt(), source.readInt());
                }

                @Override
                public Theme[] newArray(int size) {
                    return new Theme[size];
                }
            };
        }

        /**
         * Filled on the first getThemes call and returned as is after that.
         */
        private static List<Theme> mThemes;

        /**
         * One theme per entry of the theme array, in order; built once per process.
         */
        public static List<Theme> getThemes(Context context) {
            if (mThemes != null) return mThemes;

            final TypedArray themeArray = context.getResources().obtainTypedArray(R.array.nw__stats_widgets__app_widget_themes);
            try {
                final List<Theme> themes = new ArrayList<>();
                for (int i = 0; i < themeArray.length(); ++i) {
                    // Each array entry is a theme style resource, and its attributes are read
                    // twice: once for the text colour by ColorScheme and once for the two
                    // drawables.
                    final int resTheme = themeArray.getResourceId(i, 0);
                    final TypedArray a = context.obtainStyledAttributes(resTheme, R.styleable.Nw_StatsWidgets__Theme);
                    themes.add(new Theme(Themes.ColorScheme.getColorScheme(context, resTheme),
                            a.getResourceId(R.styleable.Nw_StatsWidgets__Theme_nw__stats_widgets__bgr__box_right_side, 0),
                            a.getResourceId(R.styleable.Nw_StatsWidgets__Theme_nw__stats_widgets__battery_symbol, 0)));
                    // Each entry's array is recycled as soon as it has been read. The outer array
                    // is recycled in finally even if an entry throws, and the cache is set only
                    // after every entry has been read.
                    a.recycle();
                }
                mThemes = themes;
            } finally {
                themeArray.recycle();
            }
            return mThemes;
        }
    }

    public static class StatsAppWidgets extends AppWidgets {
        public static final StatsAppWidgets i = new StatsAppWidgets();

        StatsAppWidgets() {
        }

        /**
         * For example, widget 12 and the name theme give appwidgets.12.theme. All of one widget's
         * keys share the prefix appwidgets.12., which the delete operation matches.
         */
        protected static String key(int appWidgetId, String name) {
            return "appwidgets." + appWidgetId + "." + name;
        }

        protected static boolean isShown(Context context, int appWidgetId, String name) {
            // Flags are stored as 1 or 0, and a missing key reads as 1, so every section shows
            // until turned off; any non-zero value counts as shown.
            return SimpleSettings.getInt(context, LibSettings.class, key(appWidgetId, name), 1) != 0;
        }

        protected static void setShown(Context context, int appWidgetId, String name, boolean shown) {
            SimpleSettings.setValue(context, LibSettings.class, key(appWidgetId, name), shown ? 1 : 0);
        }

        public boolean isDateShown(Context context, int appWidgetId) {
            return isShown(context, appWidgetId, "date_shown");
        }

        public void setDateShown(Context context, int appWidgetId, boolean shown) {
            setShown(context, appWidgetId, "date_shown", shown);
        }

        public boolean isTimeShown(Context context, int appWidgetId) {
            return isShown(context, appWidgetId, "time_shown");
        }

        public void setTimeShown(Context context, int appWidgetId, boolean shown) {
            setShown(context, appWidgetId, "time_shown", shown);
        }

        /**
         * Date and time formats follow the device's settings for the context, not a per-widget
         * value.
         */
        public DateFormat getDateFormat(Context context) {
            return android.text.format.DateFormat.getDateFormat(context);
        }

        public DateFormat getTimeFormat(Context context) {
            return android.text.format.DateFormat.getTimeFormat(context);
        }

        public int getThemeIndex(Context context, int appWidgetId) {
            // A missing key reads as 0, which is the first theme.
            return SimpleSettings.getInt(context, LibSettings.class, key(appWidgetId, "theme"), 0);
        }

        public void setThemeIndex(Context context, int appWidgetId, int themeIndex) {
            SimpleSettings.setValue(context, LibSettings.class, key(appWidgetId, "theme"), themeIndex);
        }

        /**
         * An index past the themes falls back to the first theme.
         */
        public Theme getTheme(Context context, int appWidgetId) {
            final List<Theme> themes = getThemes(context);
            final int index = getThemeIndex(context, appWidgetId);
            // With three themes, a stored index of 5 or -1 both give theme 0, so an index saved
            // before the theme array shrank still resolves.
            return themes.get(index >= 0 && index < themes.size() ? index : 0);
        }
    }

    public static class StatsBoxAppWidgets extends StatsAppWidgets {
        public static final StatsBoxAppWidgets i = new StatsBoxAppWidgets();

        StatsBoxAppWidgets() {
        }

        public boolean areCallStatisticsShown(Context context, int appWidgetId) {
            return isShown(context, appWidgetId, "call_statistics_shown");
        }

        public void setCallStatisticsShown(Context context, int appWidgetId, boolean shown) {
            setShown(context, appWidgetId, "call_statistics_shown", shown);
        }

        public boolean areMessageStatisticsShown(Context context, int appWidgetId) {
            return isShown(context, appWidgetId, "message_statistics_shown");
        }

        public void setMessageStatisticsShown(Context context, int appWidgetId, boolean shown) {
            setShown(context, appWidgetId, "message_statistics_shown", shown);
        }

        public boolean areBatteryStatisticsShown(Context context, int appWidgetId) {
            return isShown(context, appWidgetId, "battery_statistics_shown");
        }

        public void setBatteryStatisticsShown(Context context, int appWidgetId, boolean shown) {
            setShown(context, appWidgetId, "battery_statistics_shown", shown);
        }

        public String getBatteryText(Context context) {
            return context.getString(R.string.nw__stats_widgets__text__battery);
        }

        /**
         * Deletes every setting of the widget.
         */
        public ContentProviderOperation getCpoToDeleteSettings(Context context, int appWidgetId) {
            // This only builds the delete, and the caller applies it, for example in a batch. The
            // pattern appwidgets.12.% matches every key of widget 12, because % in SQL LIKE
            // matches any remaining characters.
            return ContentProviderOperation.newDelete(SimpleContract.getContentUri(context, LibSettings.class, SimpleSettings.class))
                    .withSelection("key LIKE ?", new String[]{key(appWidgetId, "%")})
                    .build();
        }
    }

    /**
     * List widgets use only the date, time and theme settings shared with box widgets.
     */
    public static class StatsListAppWidgets extends StatsAppWidgets {
        public static final StatsListAppWidgets i = new StatsListAppWidgets();

        StatsListAppWidgets() {
        }
    }
}
