/*
 * Builds a small media library for tests by inserting rows through the content resolver into a
 * MediaStore provider registered under the "media" authority. The constructor must run first,
 * because it registers that provider and hands Preferences the context before any insert happens.
 * withFourSongs then creates two genres, inserts four songs and links each song to its genre, and
 * playlist adds ordered playlists on top of those songs. Each method returns the id parsed from
 * the URI that the insert gives back, so callers can reuse it for membership rows.
 */
package com.welvirel.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welvirel.tl.ss.music.library.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Songs made for a test: the MediaStore stand-in registered, Preferences given the context, and
 * four songs in two albums, by two artists, in two genres and two folders.
 */
public class TestLibrary {

    /**
     * All inserts go to the application's resolver, so the rows land in the provider registered in
     * the constructor.
     */
    public final Context context = RuntimeEnvironment.getApplication();
    public final ContentResolver resolver = context.getContentResolver();
    /**
     * A song's DATA path is one of these folders plus "/Title.mp3", the same shape DetailRun uses
     * when it marks files as playable.
     */
    public final String rockFolder = Environment.getExternalStorageDirectory() + "/Music/Rock";
    public final String jazzFolder = Environment.getExternalStorageDirectory() + "/Music/Jazz";

    public TestLibrary() {
        // Without this registration, resolver.insert on the media authority would have no provider
        // to reach.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Preferences.init(context);
    }

    /** Bravo and Alpha by Ann on album Stones (rock), Delta and Charlie by Bob on Blue (jazz). */
    public TestLibrary withFourSongs() {
        long rock = genre("Rock"), jazz = genre("Jazz");
        // Ids 1 to 4 are fixed, so tests can name songs by number; for example playlist("Road", 1,
        // 3) holds Bravo and then Delta. Bravo is inserted before Alpha, so a list sorted by title
        // differs from insertion order.
        member(rock, song(1, "Bravo", "Stones", 10, "Ann", 100, rockFolder, 200000));
        member(rock, song(2, "Alpha", "Stones", 10, "Ann", 100, rockFolder, 180000));
        member(jazz, song(3, "Delta", "Blue", 20, "Bob", 200, jazzFolder, 100000));
        member(jazz, song(4, "Charlie", "Blue", 20, "Bob", 200, jazzFolder, 240000));
        return this;
    }

    /**
     * Fills one audio row with TRACK equal to the id; for example id 2, "Alpha" in rockFolder
     * gives DATA ".../Music/Rock/Alpha.mp3" and track 2.
     */
    public long song(long id, String title, String album, long albumId, String artist, long artistId,
                     String folder, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media._ID, id);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ARTIST_ID, artistId);
        values.put(MediaStore.Audio.Media.DATA, folder + "/" + title + ".mp3");
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.TRACK, (int) id);
        return ContentUris.parseId(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    public long genre(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Genres.NAME, name);
        // The genre id is the one the provider assigns, and withFourSongs passes it straight to
        // member.
        return ContentUris.parseId(resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values));
    }

    /** A playlist holding the songs in the order given. */
    public long playlist(String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        // PLAY_ORDER is the 1-based position in the argument list, so playlist("Mine", 4, 1)
        // stores Charlie at 1 and Bravo at 2. With no ids, the playlist is created empty.
        for (int i = 0; i < songIds.length; i++) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songIds[i]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
            // Members go under the members URI of the playlist id that was just inserted, on the
            // "external" volume.
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }

    /**
     * Links a song to a genre by inserting its id under that genre's members URI.
     */
    private void member(long genreId, long songId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Genres.Members.AUDIO_ID, songId);
        Uri members = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        resolver.insert(members, values);
    }
}
