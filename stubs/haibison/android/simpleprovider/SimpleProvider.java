/*
 * Stand-in for haibison.android.simpleprovider.SimpleProvider, a library that no registry serves.
 */
package haibison.android.simpleprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import haibison.android.simpleprovider.annotation.Table;

import java.util.Arrays;

/**
 * A SQLite content provider whose tables are its nested classes (and those of its superclasses)
 * annotated with {@link Table}. URIs are {@code content://authority/table[/id]}; every change
 * notifies the table's URI.
 */
public abstract class SimpleProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /**
     * The authority that the manifest gives the provider.
     */
    public static String getAuthorities(Context context, Class<? extends SimpleProvider> provider) {
        try {
            return context.getPackageManager().getProviderInfo(new ComponentName(context, provider), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(provider.getName() + " is not in the manifest", e);
        }
    }

    protected abstract String getDatabaseFileName();

    /**
     * Called once, when the database is created, after its tables exist.
     */
    protected void onAfterDatabaseCreated(SQLiteDatabase db) {
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> c = SimpleProvider.this.getClass(); c != SimpleProvider.class; c = c.getSuperclass())
                    for (Class<?> nested : c.getDeclaredClasses()) {
                        final Table table = nested.getAnnotation(Table.class);
                        if (table != null)
                            db.execSQL("CREATE TABLE " + table.value()
                                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table.columns() + ")");
                    }
                onAfterDatabaseCreated(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static Uri tableUri(Uri uri) {
        return uri.buildUpon().path(uri.getPathSegments().get(0)).build();
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        return TextUtils.isEmpty(selection) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) return selectionArgs;
        final String[] args = selectionArgs == null ? new String[1]
                : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = mHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    /**
     * A row that conflicts with a unique column replaces the old one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mHelper.getWritableDatabase().insertWithOnConflict(uri.getPathSegments().get(0), null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) return null;
        notifyChange(uri);
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().update(uri.getPathSegments().get(0), values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = mHelper.getWritableDatabase().delete(uri.getPathSegments().get(0),
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + uri.getPathSegments().get(0);
    }
}
