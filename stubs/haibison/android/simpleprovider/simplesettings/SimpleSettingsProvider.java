/*
 * Stand-in for haibison.android.simpleprovider.simplesettings.SimpleSettingsProvider, a library
 * that no registry serves.
 */
package haibison.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import haibison.android.simpleprovider.SimpleContract;
import haibison.android.simpleprovider.SimpleProvider;
import haibison.android.simpleprovider.annotation.Table;

/**
 * A provider of key/value settings, one row a key.
 */
public abstract class SimpleSettingsProvider extends SimpleProvider {

    @Table(value = "simple_settings", columns = "key TEXT UNIQUE NOT NULL, value TEXT")
    public static final class SimpleSettings {
        private SimpleSettings() {
        }

        public static void setValue(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                    int value) {
            final ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            context.getContentResolver().insert(SimpleContract.getContentUri(context, provider, SimpleSettings.class),
                    values);
        }

        public static int getInt(Context context, Class<? extends SimpleSettingsProvider> provider, String key,
                                 int defaultValue) {
            try (Cursor cursor = context.getContentResolver().query(
                    SimpleContract.getContentUri(context, provider, SimpleSettings.class), new String[]{"value"},
                    "key=?", new String[]{key}, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : defaultValue;
            }
        }
    }
}
