/*
 * Stand-in for haibison.android.simpleprovider.SimpleContract, a library that no registry serves.
 */
package haibison.android.simpleprovider;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import haibison.android.simpleprovider.annotation.Table;

public final class SimpleContract {
    private SimpleContract() {
    }

    /**
     * {@code content://authority/table} of a table class nested in the provider.
     */
    public static Uri getContentUri(Context context, Class<? extends SimpleProvider> provider, Class<?> table) {
        return new Uri.Builder().scheme("content").authority(SimpleProvider.getAuthorities(context, provider))
                .appendPath(table.getAnnotation(Table.class).value()).build();
    }

    public static Uri getContentItemUri(Context context, Class<? extends SimpleProvider> provider, Class<?> table,
                                        long id) {
        return ContentUris.withAppendedId(getContentUri(context, provider, table), id);
    }
}
