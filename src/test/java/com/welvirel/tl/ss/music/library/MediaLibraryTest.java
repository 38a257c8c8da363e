/*
 * Robolectric tests for MediaLibrary over a TestLibrary: building the artist table with progress
 * reports, listing songs by source and id, sort and hide preferences, and when a rescan is due.
 * Helpers flatten results into strings so each check is one equality.
 */
package com.welvirel.tl.ss.music.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    /**
     * Joins titles with commas, no trailing comma: an empty list gives "".
     */
    private static String titles(List<Song> songs) {
        StringBuilder text = new StringBuilder();
        for (Song song : songs) {
            text.append(text.length() > 0 ? "," : "").append(song.title);
        }
        return text.toString();
    }

    /** The artist rows as ArtistFragment reads them: name, tracks, albums. */
    private static String artistRows(TestLibrary library) {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = MusicDatabase.getInstance(library.context).getDatabase()
                .rawQuery("SELECT * FROM ArtistTable ORDER BY artistName ASC", null)) {
            while (cursor.moveToNext()) {
                text.append(cursor.getString(cursor.getColumnIndex("artistName"))).append(' ')
                        .append(cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist"))).append(' ')
                        .append(cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist"))).append(';');
            }
        }
        return text.toString();
    }

    private static int[] build(TestLibrary library) {
        // Max starts at −1, so a build that never reports a max is told apart from one that
        // reports 0.
        int[] maxAndProgress = {-1, 0};
        assertTrue(MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
                maxAndProgress[1] = progress;
            }

            @Override
            public void onMaxChanged(int max) {
                maxAndProgress[0] = max;
            }
        }));
        return maxAndProgress;
    }

    @Test
    public void buildingTheLibraryListsSongsAlbumsArtistsAndTheirSongs() {
        TestLibrary library = new TestLibrary().withFourSongs();
        long playlist = library.playlist("Mix", 3, 1);
        assertTrue(MediaLibrary.shouldScan());

        int[] maxAndProgress = build(library);

        // Max and final progress are both 2 for this library.
        assertEquals(2, maxAndProgress[0]);
        assertEquals(2, maxAndProgress[1]);
        // A finished build clears shouldScan.
        assertFalse(MediaLibrary.shouldScan());
        assertEquals("Ann 2 1;Bob 2 1;", artistRows(library));
        assertEquals("Alpha,Bravo,Charlie,Delta", titles(MediaLibrary.getSongs("SONGS", "")));
        ArrayList<Album> albums = MediaLibrary.getAlbumsFor("ARTIST", "200");
        assertEquals(1, albums.size());
        assertEquals("Blue", albums.get(0).name);
        assertEquals("Bob", albums.get(0).artist);
        assertEquals("Alpha,Bravo", titles(MediaLibrary.getSongs("ALBUMS", "10")));
        assertEquals("Charlie,Delta", titles(MediaLibrary.getSongs("ARTIST", "200")));
        assertEquals("Charlie,Delta", titles(MediaLibrary.getSongs("GENRES", "2")));
        assertEquals("Delta,Bravo", titles(MediaLibrary.getSongs("PLAYLISTS", "" + playlist)));
        assertEquals("Delta", MediaLibrary.getFirstPlaylistSong("" + playlist).title);
        // Playlist id "-1" returns all four songs.
        assertEquals(4, MediaLibrary.getSongs("PLAYLISTS", "-1").size());
        Song bravo = MediaLibrary.getSongs("ALBUMS", "10").get(1);
        assertEquals("Stones", bravo.album);
        assertEquals("Ann", bravo.artist);
        assertEquals(100, bravo.artistId);
        assertEquals(200000, bravo.duration);
    }

    @Test
    public void songsFollowTheSortPreferences() {
        new TestLibrary().withFourSongs();
        // Sorting by duration puts Delta first; the " DESC" type, leading space included, reverses
        // the order.
        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.DURATION);
        assertEquals("Delta,Alpha,Bravo,Charlie", titles(MediaLibrary.getSongs("SONGS", "")));

        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_TYPE, " DESC");
        assertEquals("Charlie,Bravo,Alpha,Delta", titles(MediaLibrary.getSongs("SONGS", "")));
    }

    @Test
    public void songsInHiddenFoldersAreLeftOutAndTheirAlbumsAndArtistsToo() {
        TestLibrary library = new TestLibrary().withFourSongs();
        // Storing "hide" under the jazz folder's path drops Charlie and Delta, and with them album
        // 20 and artist 200, while artist 100 keeps songs.
        Preferences.getInstance().putString(library.jazzFolder, "hide");

        assertEquals("Alpha,Bravo", titles(MediaLibrary.getSongs("SONGS", "")));
        assertTrue(MediaLibrary.hasNoVisibleSongs("ALBUMS", "20"));
        assertTrue(MediaLibrary.hasNoVisibleSongs("ARTIST", "200"));
        assertFalse(MediaLibrary.hasNoVisibleSongs("ARTIST", "100"));
        assertTrue(MediaLibrary.getAlbumsFor("ARTIST", "200").isEmpty());
    }

    @Test
    public void anEmptyLibraryBuildsToNoArtistsAndNoSongs() {
        TestLibrary library = new TestLibrary();

        // An empty library reports 0 for both max and progress and leaves the artist table empty.
        int[] maxAndProgress = build(library);

        assertEquals(0, maxAndProgress[0]);
        assertEquals(0, maxAndProgress[1]);
        assertEquals("", artistRows(library));
        assertTrue(MediaLibrary.getSongs("SONGS", "").isEmpty());
        assertTrue(MediaLibrary.hasNoVisibleSongs("ALBUMS", "10"));
        // An empty playlist has no first song, so null comes back.
        assertEquals(null, MediaLibrary.getFirstPlaylistSong("" + library.playlist("Empty")));
    }

    @Test
    public void theLibraryIsScannedAgainOnceTheLaunchesReachTheScanFrequency() {
        TestLibrary library = new TestLibrary();
        build(library);
        Preferences prefs = Preferences.getInstance();
        // With a scan set of 3, launch count 2 does not trigger a scan and 3 does.
        prefs.putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 2);
        assertFalse(MediaLibrary.shouldScan());

        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 3);
        assertTrue(MediaLibrary.shouldScan());

        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 1);
        // A scan set of 0 triggers a scan even at launch count 1.
        prefs.putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 0);
        assertTrue(MediaLibrary.shouldScan());
    }
}
