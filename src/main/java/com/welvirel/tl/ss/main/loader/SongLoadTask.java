/*
 * Loads the songs for a category (all songs, one album, artist, genre or playlist) in the
 * background and hands them to a SongListAdapter one at a time. doInBackground calls querySongs.
 * querySongs either queries the MediaStore content provider or takes a ready list from the app's
 * music database. Each accepted song is passed through publishProgress together with the growing
 * list. On the main thread, onSongAdded copies the next song from that list into its own songs
 * list and gives the whole list to the adapter, so the UI fills in while loading goes on.
 */
package com.welvirel.tl.ss.main.loader;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.welvirel.tl.ss.main.songlist.SongListAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;

import java.io.File;
import java.util.ArrayList;

public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, Void> {
    SongListAdapter callback;
    String category;
    String categoryId;
    /**
     * Main-thread copy of the songs handed to the adapter; it grows by one with each progress
     * update.
     */
    ArrayList<Song> songs;

    public SongLoadTask(SongListAdapter connector, String requestedCategory, String requestedCategoryId) {
        callback = connector;
        category = requestedCategory;
        categoryId = requestedCategoryId;
        songs = new ArrayList<Song>();
    }

    /**
     * Returns the matching songs; for the built-in playlists -2, -3 and -4 the list comes straight
     * from the app database and is published one song at a time, as the cursor's are.
     */
    private ArrayList querySongs(String category,
                                 String categoryId) {
        Common app = ((Common) Common.getAppContext());
        String[] SELECT_PROJECTION = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.ARTIST_ID
        };
        // Each category branch below fills these in. GENRES sets no selection, so every member of
        // the genre is returned.
        Uri contentUri = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;


        if (category.equalsIgnoreCase("SONGS")) {
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
                    + MediaStore.Audio.Media.TITLE + " != ''";
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Sort column and direction are two stored preferences joined together, with TITLE_KEY
            // and " ASC" passed as their defaults.
            sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER,
                    MediaStore.Audio.Media.TITLE_KEY);
            sortOrder = sortOrder + Preferences.getInstance().getString(
                    Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
        } else if (category.equalsIgnoreCase("ALBUMS")) {
            // The ? is bound to categoryId through selectionArgs, so the album id is never pasted
            // into the SQL text.
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
                    + MediaStore.Audio.Media.TITLE + " != '' AND "
                    + MediaStore.Audio.Media.ALBUM_ID + "=?";
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selectionArgs = new String[]{
                    categoryId
            };
            sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        } else if (category.equalsIgnoreCase("ARTIST")) {
            selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
                    + MediaStore.Audio.Media.TITLE + " != '' AND "
                    + MediaStore.Audio.Media.ARTIST_ID + "=?";
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selectionArgs = new String[]{
                    categoryId
            };
            sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        } else if (category.equalsIgnoreCase("GENRES")) {
            // Long.parseLong throws NumberFormatException if categoryId is not a number; the same
            // holds for the playlist branch, and nothing here catches it.
            contentUri = MediaStore.Audio.Genres.Members.getContentUri(
                    "external",
                    Long.parseLong(categoryId));
            sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        } else if (category.equalsIgnoreCase("PLAYLISTS")) {
            if (categoryId.equalsIgnoreCase("-1")) {
                // Window length in seconds: a setting of 1 week gives 1 * 7 * 24 * 60 * 60 =
                // 604800.
                int ago = Preferences.getInstance().getInt(
                        Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1)
                        * 7 * 24 * 60 * 60;

                // DATE_ADDED is stored in seconds, so the current time is divided by 1000 before
                // the window is subtracted.
                selection = MediaStore.Audio.Media.DATE_ADDED + ">"
                        + (System.currentTimeMillis() / 1000 - ago) + " AND "
                        + MediaStore.Audio.Media.IS_MUSIC + "=1";

                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            } else if (categoryId.equalsIgnoreCase("-2")) {
                return publishEach(app.getMusicDatabase().getFavoriteSongs());
            } else if (categoryId.equalsIgnoreCase("-3")) {
                return publishEach(app.getMusicDatabase().getTopPlayed());
            } else if (categoryId.equalsIgnoreCase("-4")) {
                return publishEach(app.getMusicDatabase().getRecentlyPlayed());
            } else {
                // Playlist member rows carry the song id in AUDIO_ID, so AUDIO_ID replaces _ID in
                // the projection; the idColumn lookup below depends on this.
                SELECT_PROJECTION[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                contentUri = MediaStore.Audio.Playlists.Members.getContentUri(
                        "external",
                        Long.parseLong(categoryId));
                sortOrder = null;
                selection = null;
                selectionArgs = null;
            }
        }
        ArrayList loaded = new ArrayList<Song>();

        Cursor cursor = Common.getAppContext().getContentResolver().query(
                contentUri, SELECT_PROJECTION, selection, selectionArgs,
                sortOrder);

        // For every PLAYLISTS id other than -1 the id is read from AUDIO_ID; -1 queries the media
        // table, which has _ID.
        int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        if (!categoryId.equalsIgnoreCase("-1")
                && category.equalsIgnoreCase("PLAYLISTS")) {
            idColumn = cursor
                    .getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        }
        if (cursor != null && cursor.moveToFirst()) {

            do {
                Song song = new Song(cursor.getLong(idColumn),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                        cursor.getString(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DATA)),
                        cursor.getInt(cursor
                                .getColumnIndex(MediaStore.Audio.Media.TRACK)),
                        cursor.getLong(cursor
                                .getColumnIndex(MediaStore.Audio.Media.DURATION)));
                File file = new File(song.path);
                String folderPath = file.getParent();
                // Songs whose parent folder is marked "hide" (in any case) are skipped and never
                // published.
                if (!Preferences.getInstance().getFolderVisibility(folderPath)
                        .equalsIgnoreCase("hide")) {
                    loaded.add(song);
                    // The same list object is passed each time, and onSongAdded reads it by
                    // position, so songs may only be appended, never reordered.
                    publishProgress(loaded);

                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return loaded;
    }

    /**
     * Gives a ready list the same growing-list shape as the cursor loop: it appends one song and
     * publishes after each, so onSongAdded handles both sources alike.
     */
    private ArrayList<Song> publishEach(ArrayList<Song> found) {
        ArrayList<Song> published = new ArrayList<Song>();
        for (Song song : found) {
            published.add(song);
            publishProgress(published);
        }
        return published;
    }

    /**
     * The result of querySongs is discarded; the adapter receives songs only through progress
     * updates.
     */
    protected Void loadInBackground(Void... params) {
        querySongs(category, categoryId);
        return null;
    }

    protected void onSongAdded(ArrayList<Song>... song) {
        super.onProgressUpdate(song);
        try {
            // Takes the element at index songs.size(), which is the first one not yet copied. For
            // example, after 3 updates songs holds 3 items, so the 4th update copies index 3. The
            // background thread may keep appending to the shared list meanwhile. Any exception
            // here is logged, and that update is skipped.
            songs.add(song[0].get(songs.size()));
            callback.setSongs(songs); //Updates the listview for each song found. 
        } catch (Exception e) {
            Log.d("onProgressUpdate", "  update fail  ");
        }
    }

    /**
     * Runs querySongs off the main thread by way of loadInBackground.
     */
    @Override
    protected Void doInBackground(Void... params) {

        return loadInBackground(params);
    }

    /**
     * Called on the main thread for each publishProgress call; it forwards to onSongAdded.
     */
    @Override
    protected void onProgressUpdate(ArrayList<Song>... values) {

        onSongAdded(values);
    }
}
