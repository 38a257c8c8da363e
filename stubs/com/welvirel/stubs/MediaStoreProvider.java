/*
 * Stand-in for the device's MediaStore (authority "media"): Robolectric has no media provider.
 * It keeps the audio rows a run or test inserts, in an in-memory SQLite database with
 * MediaStore's column names, and answers queries on them. Albums and artists are views over the
 * audio rows, as on a device; genres, playlists and album art keep their own rows (album art opens
 * as its stored file). An audio row belongs to the external volume when its file lies in external
 * storage, else to the volume of the uri it was inserted through; audio uris of one volume see only
 * that volume's rows, and an insert answers with the uri of the volume the row went to.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.welvirel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

    private static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, title TEXT, title_key TEXT, "
            + "artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, "
            + "duration INTEGER, track INTEGER, year INTEGER, date_added INTEGER, date_modified INTEGER, "
            + "mime_type TEXT, _size INTEGER, volume TEXT, composer TEXT, is_music INTEGER DEFAULT 1, "
            + "is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, "
            + "is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0";

    // Each route: the table or view read, the table written, and the column the uri's id fills.
    private static final String[][] ROUTES = {
            {"audio", "audio", null},
            {"audio", "audio", "_id"},
            {"albums", null, null},
            {"artists", null, null},
            {"genres", "genres", null},
            {"genre_members", "audio_genres_map", "genre_id"},
            {"playlists", "playlists", null},
            {"playlists", "playlists", "_id"},
            {"playlist_members", "audio_playlists_map", "playlist_id"},
            {"album_art", "album_art", null},
            {"album_art", "album_art", "album_id"},
    };

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        String[] paths = {"audio/media", "audio/media/#", "audio/albums", "audio/artists", "audio/genres",
                "audio/genres/#/members", "audio/playlists", "audio/playlists/#", "audio/playlists/#/members",
                "audio/albumart", "audio/albumart/#"};
        for (int i = 0; i < paths.length; i++) {
            matcher.addURI("media", "*/" + paths[i], i);
        }
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO_COLUMNS + ")");
        db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "album_id INTEGER UNIQUE ON CONFLICT REPLACE, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, "
                + "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear, "
                + "(SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art "
                + "FROM audio WHERE is_music=1 GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                + "FROM audio WHERE is_music=1 GROUP BY artist_id");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, m.audio_id, m.genre_id "
                + "FROM audio_genres_map m JOIN audio ON audio._id = m.audio_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, "
                + "date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER, "
                + "playlist_id INTEGER, play_order INTEGER)");
        StringBuilder audioColumns = new StringBuilder();
        for (String column : AUDIO_COLUMNS.split(", ")) {
            audioColumns.append(", audio.").append(column.split(" ")[0]);
        }
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order"
                + audioColumns + " FROM audio_playlists_map m JOIN audio ON audio._id = m.audio_id");
        return true;
    }

    private String[] route(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return ROUTES[code];
    }

    private static String id(Uri uri, String[] route) {
        return route[2] == null ? null
                : route[2].equals("_id") ? uri.getLastPathSegment() : uri.getPathSegments().get(3);
    }

    private static boolean isAudio(String[] route) {
        return "audio".equals(route[1]);
    }

    // Audio rows are kept apart by volume, and a uri's id picks its rows: both go in front of the
    // caller's selection, as parameters in that order.
    private static String where(Uri uri, String[] route, String selection) {
        String own = isAudio(route) ? "volume=?" : null;
        if (id(uri, route) != null) {
            own = (own == null ? "" : own + " AND ") + route[2] + "=?";
        }
        if (own == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] route, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<>();
        if (isAudio(route)) {
            args.add(uri.getPathSegments().get(0));
        }
        if (id(uri, route) != null) {
            args.add(String.valueOf(Long.parseLong(id(uri, route))));
        }
        if (args.isEmpty()) {
            return selectionArgs;
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] route = route(uri);
        if (sortOrder == null && route[0].equals("playlist_members")) {
            sortOrder = "play_order";
        }
        return db.query(route[0], projection, where(uri, route, selection), args(uri, route, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] route = route(uri);
        values = new ContentValues(values);
        if (isAudio(route)) {
            putKeys(values);
            String path = values.getAsString("_data");
            boolean external = path != null
                    && path.startsWith(Environment.getExternalStorageDirectory().getPath());
            values.put("volume", external ? "external" : uri.getPathSegments().get(0));
            if (!values.containsKey("date_added")) {
                values.put("date_added", System.currentTimeMillis() / 1000);
            }
            if (!values.containsKey("_display_name") && values.getAsString("_data") != null) {
                values.put("_display_name", new File(values.getAsString("_data")).getName());
            }
        } else if (id(uri, route) != null) {
            values.put(route[2], Long.parseLong(id(uri, route)));
        }
        long rowId = db.insertOrThrow(route[1], null, values);
        if (isAudio(route)) {
            uri = MediaStore.Audio.Media.getContentUri(values.getAsString("volume"));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        int count = db.delete(route[1], where(uri, route, selection), args(uri, route, selectionArgs));
        db.execSQL("DELETE FROM audio_playlists_map WHERE audio_id NOT IN (SELECT _id FROM audio) "
                + "OR playlist_id NOT IN (SELECT _id FROM playlists)");
        db.execSQL("DELETE FROM audio_genres_map WHERE audio_id NOT IN (SELECT _id FROM audio) "
                + "OR genre_id NOT IN (SELECT _id FROM genres)");
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] route = route(uri);
        if (isAudio(route)) {
            values = new ContentValues(values);
            putKeys(values);
        }
        int count = db.update(route[1], values, where(uri, route, selection), args(uri, route, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    // The sort keys follow the title, artist and album they are given with, unless given themselves.
    private static void putKeys(ContentValues values) {
        String[][] keys = {{"title", "title_key"}, {"artist", "artist_key"}, {"album", "album_key"}};
        for (String[] key : keys) {
            if (!values.containsKey(key[1]) && values.getAsString(key[0]) != null) {
                // The keys here are just the lowercased text, while the device's MediaStore builds
                // them with MediaStore.Audio.keyFor as collation keys. Ordering or matching by
                // these columns can therefore differ from a device.
                values.put(key[1], values.getAsString(key[0]).toLowerCase());
            }
        }
    }

    // Album art (audio/albumart/<album id>) opens as the file stored for the album.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] route = route(uri);
        // Only album art opens here. Any other uri throws FileNotFoundException, including an
        // audio item's uri, which the device's media provider opens as the song's file.
        if (!"album_art".equals(route[0]) || id(uri, route) == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No uri gets a MIME type in this stub, while the device's media provider reports one for
        // its uris.
        return null;
    }
}
