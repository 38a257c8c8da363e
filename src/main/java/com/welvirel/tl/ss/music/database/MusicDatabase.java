/*
 * Keeps every list in one SQLite file, music.db; a shared instance can be had from getInstance.
 * Favourites and the queue store full song rows written by songValues and read back by readSongs.
 * The played lists store only ids, which mediaSongs looks up one by one in the MediaStore. Library
 * items and artists have tables with their own columns. The data methods all go through
 * getDatabase, which opens or reuses the writable database.
 */
package com.welvirel.tl.ss.music.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.welvirel.tl.ss.main.favorite.LibraryItem;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's own lists: favourite songs (the built-in playlist -2), top played (-3) and recently
 * played (-4) songs, the saved queue, the favourite albums, artists and genres, and the artists
 * with their counts and art. Top and recently played keep song ids only; their songs are read
 * back from the MediaStore, so a song gone from the device leaves those lists.
 */
public class MusicDatabase extends SQLiteOpenHelper {

    /**
     * Shared by FavoritesTable and QueueTable so that songValues and readSongs serve both; these
     * names must match the ones those two methods use, tackNo included.
     */
    private static final String SONG_COLUMNS = "songId INTEGER, songTitle TEXT, songAlbum TEXT, albumId INTEGER, "
            + "songArtist TEXT, artistId INTEGER, songPath TEXT, tackNo INTEGER, songDuration INTEGER";

    private static MusicDatabase instance;
    private final Context context;

    public MusicDatabase(Context context) {
        super(context, "music.db", null, 1);
        this.context = context.getApplicationContext();
    }

    public static synchronized MusicDatabase getInstance(Context context) {
        // The helper holds only an application context; a caller whose application context differs
        // gets a new instance, which replaces the old one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MusicDatabase(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // songId is the key, so a song is a favourite at most once, and the replace in addFavorite
        // overwrites its stored details.
        db.execSQL("CREATE TABLE FavoritesTable (" + SONG_COLUMNS + ", PRIMARY KEY (songId))");
        // position carries the queue order; saveQueue writes 0, 1, 2 and so on.
        db.execSQL("CREATE TABLE QueueTable (position INTEGER PRIMARY KEY, " + SONG_COLUMNS + ")");
        db.execSQL("CREATE TABLE TopPlayedTable (songId INTEGER PRIMARY KEY, playCount INTEGER)");
        // AUTOINCREMENT gives each new playId a value higher than any before it, and the UNIQUE
        // songId lets addRecentlyPlayed move a song by replacing its row.
        db.execSQL("CREATE TABLE RecentlyPlayedTable (playId INTEGER PRIMARY KEY AUTOINCREMENT, songId INTEGER UNIQUE)");
        // The key is the pair (type, id), so an album and an artist may share an id.
        db.execSQL("CREATE TABLE LibraryItemsTable (title TEXT, type TEXT, id TEXT, imageUrl TEXT, "
                + "subtitle TEXT, albumArtist TEXT, label TEXT, PRIMARY KEY (type, id))");
        db.execSQL("CREATE TABLE ArtistTable (artistId INTEGER PRIMARY KEY, artistName TEXT, artistAlbumArt TEXT, "
                + "noOfTracksByArtist INTEGER, noOfAlbumsByArtist INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    private static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("songId", song.id);
        values.put("songTitle", song.title);
        values.put("songAlbum", song.album);
        values.put("albumId", song.albumId);
        values.put("songArtist", song.artist);
        values.put("artistId", song.artistId);
        values.put("songPath", song.path);
        values.put("tackNo", song.trackNumber);
        values.put("songDuration", song.duration);
        return values;
    }

    /**
     * Reads columns by name, so it works with SELECT * on either song table whatever the column
     * order; try-with-resources closes the cursor even when a read throws.
     */
    private ArrayList<Song> readSongs(String sql) {
        ArrayList<Song> songs = new ArrayList<>();
        try (Cursor cursor = getDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                songs.add(new Song(cursor.getLong(cursor.getColumnIndex("songId")),
                        cursor.getString(cursor.getColumnIndex("songTitle")),
                        cursor.getString(cursor.getColumnIndex("songAlbum")),
                        cursor.getLong(cursor.getColumnIndex("albumId")),
                        cursor.getString(cursor.getColumnIndex("songArtist")),
                        cursor.getLong(cursor.getColumnIndex("artistId")),
                        cursor.getString(cursor.getColumnIndex("songPath")),
                        cursor.getInt(cursor.getColumnIndex("tackNo")),
                        cursor.getLong(cursor.getColumnIndex("songDuration"))));
            }
        }
        return songs;
    }

    // Favourite songs, the built-in playlist -2

    public boolean isFavorite(long songId) {
        return DatabaseUtils.queryNumEntries(getDatabase(), "FavoritesTable", "songId=?",
                new String[]{String.valueOf(songId)}) > 0;
    }

    public void addFavorite(Song song) {
        // Replacing on the songId key leaves the number of favourites the same when the song is
        // already there, but refreshes its title, album and other stored fields.
        getDatabase().insertWithOnConflict("FavoritesTable", null, songValues(song), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addFavorites(ArrayList<Song> songs) {
        for (Song song : songs) {
            addFavorite(song);
        }
    }

    public void removeFavorite(long songId) {
        getDatabase().delete("FavoritesTable", "songId=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Flips membership, so a second call with the same song restores the first state.
     */
    public void toggleFavorite(Song song) {
        if (isFavorite(song.id)) {
            removeFavorite(song.id);
        } else {
            addFavorite(song);
        }
    }

    public ArrayList<Song> getFavoriteSongs() {
        return readSongs("SELECT * FROM FavoritesTable");
    }

    // Favourite albums, artists and genres

    public ArrayList<LibraryItem> getFavoriteItems() {
        ArrayList<LibraryItem> items = new ArrayList<>();
        // Columns are read by index, so they follow the CREATE TABLE order: title, type, id,
        // imageUrl, subtitle, albumArtist, label, passed to LibraryItem in that order.
        try (Cursor cursor = getDatabase().query("LibraryItemsTable", null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                items.add(new LibraryItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)));
            }
        }
        return items;
    }

    public boolean isFavoriteItem(String title) {
        // Matches on title alone, so items of any type that share the title all count.
        return DatabaseUtils.queryNumEntries(getDatabase(), "LibraryItemsTable", "title=?",
                new String[]{title}) > 0;
    }

    /**
     * Adds the item, or removes it when an item of the same type and id is already there.
     */
    public void toggleFavoriteItem(LibraryItem item) {
        String[] key = {item.type, item.id};
        // The delete both tests and removes: a count of 0 means the item was absent, and only then
        // is it inserted.
        if (getDatabase().delete("LibraryItemsTable", "type=? AND id=?", key) == 0) {
            ContentValues values = new ContentValues();
            values.put("title", item.title);
            values.put("type", item.type);
            values.put("id", item.id);
            values.put("imageUrl", item.imageUrl);
            values.put("subtitle", item.subtitle);
            values.put("albumArtist", item.albumArtist);
            values.put("label", item.label);
            getDatabase().insert("LibraryItemsTable", null, values);
        }
    }

    // The saved queue, kept while the music service is stopped

    public ArrayList<Song> getQueue() {
        return readSongs("SELECT * FROM QueueTable ORDER BY position");
    }

    public void saveQueue(ArrayList<Song> queue) {
        SQLiteDatabase db = getDatabase();
        // Clearing and refilling inside one transaction means a failure part way keeps the
        // previous queue rather than a half-written one; an empty list leaves the table empty.
        db.beginTransaction();
        try {
            db.delete("QueueTable", null, null);
            for (int i = 0; i < queue.size(); i++) {
                ContentValues values = songValues(queue.get(i));
                values.put("position", i);
                db.insert("QueueTable", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Top played (-3) and recently played (-4)

    /**
     * Counts one more play of the song.
     */
    public void countPlay(long songId) {
        String[] args = {String.valueOf(songId)};
        // The insert with a count of 0 is ignored when the song already has a row, so the update
        // always has a row to raise: a first play ends at 1, a third at 3.
        getDatabase().execSQL("INSERT OR IGNORE INTO TopPlayedTable (songId, playCount) VALUES (?, 0)", args);
        getDatabase().execSQL("UPDATE TopPlayedTable SET playCount = playCount + 1 WHERE songId=?", args);
    }

    /**
     * Puts the song first in the recently played list.
     */
    public void addRecentlyPlayed(long songId) {
        // REPLACE deletes the row that clashes on the unique songId and inserts a new one with the
        // highest playId so far, so the descending order in getRecentlyPlayed puts the song first.
        getDatabase().execSQL("INSERT OR REPLACE INTO RecentlyPlayedTable (songId) VALUES (?)",
                new Object[]{songId});
    }

    public ArrayList<Song> getTopPlayed() {
        return mediaSongs("SELECT songId FROM TopPlayedTable ORDER BY playCount DESC");
    }

    public ArrayList<Song> getRecentlyPlayed() {
        return mediaSongs("SELECT songId FROM RecentlyPlayedTable ORDER BY playId DESC");
    }

    /**
     * Takes a deleted song out of the top and recently played lists; null, for a song the
     * MediaStore no longer holds, changes nothing.
     */
    public void removeFromPlayed(String songId) {
        if (songId == null) {
            return;
        }
        // Both tables allow one row per songId, so each delete removes at most one row.
        getDatabase().delete("TopPlayedTable", "songId=?", new String[]{songId});
        getDatabase().delete("RecentlyPlayedTable", "songId=?", new String[]{songId});
    }

    private ArrayList<Song> mediaSongs(String idQuery) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.DURATION};
        // The outer cursor sets the order, and each id costs one MediaStore query. An id the
        // MediaStore no longer holds is skipped without touching the tables, so the result may be
        // shorter than the stored list.
        try (Cursor ids = getDatabase().rawQuery(idQuery, null)) {
            while (ids.moveToNext()) {
                // The projection order fixes indexes 0 to 8, read below in the order of the Song
                // constructor's arguments.
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Audio.Media._ID + "=?", new String[]{ids.getString(0)}, null)) {
                    // A null cursor from the resolver is treated as no match.
                    if (cursor != null && cursor.moveToFirst()) {
                        songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                                cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                                cursor.getInt(7), cursor.getLong(8)));
                    }
                }
            }
        }
        return songs;
    }

    // Artists, filled when the library is built

    public ArrayList<Artist> getArtists() {
        ArrayList<Artist> artists = new ArrayList<>();
        try (Cursor cursor = getDatabase().rawQuery("SELECT * FROM ArtistTable", null)) {
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(cursor.getColumnIndex("artistId")),
                        cursor.getString(cursor.getColumnIndex("artistName")),
                        cursor.getString(cursor.getColumnIndex("artistAlbumArt")),
                        cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")),
                        cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))));
            }
        }
        return artists;
    }

    /**
     * Replaces the artists with the given ones; an artist already known keeps its saved art.
     */
    public void setArtists(ArrayList<Artist> artists) {
        // The saved art is read before the delete, since the table is emptied below.
        HashMap<Long, String> art = new HashMap<>();
        for (Artist artist : getArtists()) {
            art.put(artist.id, artist.imageUri);
        }
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Inside the transaction, so a failure keeps the old artists and their art.
            db.delete("ArtistTable", null, null);
            for (Artist artist : artists) {
                ContentValues values = new ContentValues();
                values.put("artistId", artist.id);
                values.put("artistName", artist.name);
                // A known id keeps its stored art, even when that is null, so art set by
                // setArtistArt survives a rebuild; a new id takes the art passed in.
                values.put("artistAlbumArt", art.containsKey(artist.id) ? art.get(artist.id) : artist.imageUri);
                values.put("noOfTracksByArtist", artist.trackCount);
                values.put("noOfAlbumsByArtist", artist.albumCount);
                db.insert("ArtistTable", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setArtistArt(long artistId, String path) {
        ContentValues values = new ContentValues();
        values.put("artistAlbumArt", path);
        // Updates only an existing row; for an unknown artistId nothing is written.
        getDatabase().update("ArtistTable", values, "artistId=?", new String[]{String.valueOf(artistId)});
    }
}
