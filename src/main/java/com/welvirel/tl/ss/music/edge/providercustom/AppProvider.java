/*
 * Exposes one SQLite table of KEY, VALUE and MODULE rows through a content provider. onCreate
 * opens the database and stores it in a static field that the other methods read. Both registered
 * URIs map to the same match code, so rows are chosen only by the selection arguments. Insert goes
 * through DatabaseUpserter, matching an existing row on MODULE and KEY, while update and delete
 * act on the table directly. Writes notify observers of the given URI, and query registers its
 * cursor on that URI so listeners see those changes.
 */
package com.welvirel.tl.ss.music.edge.providercustom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.welvirel.tl.ss.music.edge.prefs.DatabaseUpserter;

import java.util.HashMap;

public class AppProvider extends ContentProvider {
    /**
     * Assigned in onCreate; the other methods use it without a null check, so they rely on the
     * provider having been created first.
     */
    public static SQLiteDatabase database = null;
    public static final Uri contentUri = Uri.parse("content://com.ssms.slc.oneui3.AppProvider/cte");
    static final UriMatcher uriMatcher;
    /**
     * SQLiteQueryBuilder applies no column renaming when this map is null.
     */
    private static HashMap<String, String> projectionMap;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1; onUpgrade runs only when this number is raised.
            super(context, "tldboneuipro", null, 1);
        }

        public void onCreate(SQLiteDatabase sQLiteDatabase) {
            // ID is generated by AUTOINCREMENT and KEY is required, while VALUE and MODULE may be
            // null.
            sQLiteDatabase.execSQL(" CREATE TABLE shortcutoneuipro (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT NOT NULL, VALUE TEXT,MODULE TEXT);");
        }

        public void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS shortcut");
            onCreate(sQLiteDatabase);
        }
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Both patterns return code 1, so a path such as cte/x is handled exactly like cte, and
        // the last segment does not narrow the rows.
        uriMatcher.addURI("com.ssms.slc.oneui3.AppProvider", "cte", 1);
        uriMatcher.addURI("com.ssms.slc.oneui3.AppProvider", "cte/*", 1);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == 1) {
            // A null selection makes SQLiteDatabase.delete remove every row; the return value is
            // the number of rows removed.
            int delete = database.delete("shortcutoneuipro", selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return delete;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    public String getType(Uri uri) {
        if (uriMatcher.match(uri) == 1) {
            return "vnd.android.cursor.dir/cte";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    public Uri insert(Uri uri, ContentValues contentValues) {
        // No URI match is checked here. Non-negative results count as success and return the
        // request URI itself; -1, -2 and any other negative value are logged and give null.
        int upsert = DatabaseUpserter.upsert(database, "shortcutoneuipro", "MODULE = ? AND KEY = ?", new String[]{contentValues.getAsString("MODULE"), contentValues.getAsString("KEY")}, contentValues, null);
        if (upsert >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        } else if (upsert == -1) {
            Log.d("Uri insert ", "Couldn't update or insert data. Uri: " + uri);
            return null;
        } else if (upsert == -2) {
            Log.d("Uri insert ", "Data is already inserted, no need to insert here");
            return null;
        } else {
            Log.d("Uri insert ", "unknown SQLite error");
            return null;
        }
    }

    public boolean onCreate() {
        database = new DatabaseHelper(getContext()).getWritableDatabase();
        return database != null;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sQLiteQueryBuilder = new SQLiteQueryBuilder();
        sQLiteQueryBuilder.setTables("shortcutoneuipro");
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        } else if (sortOrder == null || sortOrder.isEmpty()) {
            // Results are ordered by KEY unless the caller gives an order.
            sortOrder = "KEY";
        }
        sQLiteQueryBuilder.setProjectionMap(projectionMap);
        Cursor query = sQLiteQueryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to the request URI, so the notifyChange calls in insert, update and
        // delete reach it.
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }

    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) == 1) {
            int update = database.update("shortcutoneuipro", contentValues, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return update;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
