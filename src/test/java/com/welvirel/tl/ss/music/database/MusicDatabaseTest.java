/*
 * Checks MusicDatabase against four songs from TestLibrary, using the singleton for that library's
 * context. Songs are found by title in MediaLibrary's "SONGS" list. The special playlist ids read
 * the lists back: -2 gives favourites, -3 top played and -4 recently played, as the assertions
 * show. The last test deletes a song from the content resolver to show the played lists follow the
 * device's contents.
 */
package com.welvirel.tl.ss.music.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseTest {

    private final TestLibrary library = new TestLibrary().withFourSongs();
    /**
     * Field initialisers run in order, so the library and its songs exist before the database is
     * fetched for its context.
     */
    private final MusicDatabase database = MusicDatabase.getInstance(library.context);

    private static String titles(List<Song> songs) {
        StringBuilder text = new StringBuilder();
        for (Song song : songs) {
            // A comma goes before every title but the first, so [Delta, Alpha] gives
            // "Delta,Alpha".
            text.append(text.length() > 0 ? "," : "").append(song.title);
        }
        return text.toString();
    }

    private static Song song(String title) {
        for (Song song : MediaLibrary.getSongs("SONGS", "")) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        // A missing title fails the test with that title as the message.
        throw new AssertionError(title);
    }

    @Test
    public void togglingAFavouriteAddsThenRemovesIt() {
        Song bravo = song("Bravo");

        database.toggleFavorite(bravo);
        assertTrue(database.isFavorite(bravo.id));
        ArrayList<Song> favourites = MediaLibrary.getSongs("PLAYLISTS", "-2");
        assertEquals("Bravo", titles(favourites));
        // The favourite comes back with its album and artist fields filled, not only its id.
        assertEquals("Stones", favourites.get(0).album);
        assertEquals("Ann", favourites.get(0).artist);
        assertEquals(100, favourites.get(0).artistId);

        database.toggleFavorite(bravo);
        assertFalse(database.isFavorite(bravo.id));
        assertTrue(MediaLibrary.getSongs("PLAYLISTS", "-2").isEmpty());
    }

    @Test
    public void aSavedQueueIsReadBackInOrderAndASecondSaveReplacesIt() {
        ArrayList<Song> queue = new ArrayList<>();
        queue.add(song("Delta"));
        queue.add(song("Alpha"));
        queue.add(song("Charlie"));
        database.saveQueue(queue);
        assertEquals("Delta,Alpha,Charlie", titles(database.getQueue()));
        assertEquals(100000, database.getQueue().get(0).duration);

        queue.remove(0);
        database.saveQueue(queue);
        // Reading back through getInstance again gives the second save's queue; the first save's
        // Delta is gone.
        assertEquals("Alpha,Charlie", titles(MusicDatabase.getInstance(library.context).getQueue()));
    }

    @Test
    public void topAndRecentlyPlayedFollowPlays() {
        long alpha = song("Alpha").id, bravo = song("Bravo").id, delta = song("Delta").id;
        // Bravo is played three times, Alpha twice and Delta once, so top played is
        // Bravo,Alpha,Delta. Their last plays fall at positions 6, 5 and 4 in order Alpha, Bravo,
        // Delta, so recently played is Alpha,Bravo,Delta.
        long[] plays = {alpha, bravo, bravo, delta, bravo, alpha};
        for (long id : plays) {
            database.countPlay(id);
            database.addRecentlyPlayed(id);
        }

        assertEquals("Bravo,Alpha,Delta", titles(MediaLibrary.getSongs("PLAYLISTS", "-3")));
        assertEquals("Alpha,Bravo,Delta", titles(MediaLibrary.getSongs("PLAYLISTS", "-4")));
    }

    @Test
    public void aSongGoneFromTheDeviceLeavesThePlayedLists() {
        long alpha = song("Alpha").id, bravo = song("Bravo").id;
        database.countPlay(alpha);
        database.addRecentlyPlayed(alpha);
        database.countPlay(bravo);
        database.addRecentlyPlayed(bravo);

        // The song is removed from the device only; the database is never told, yet top played no
        // longer lists it.
        library.resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=?",
                new String[]{String.valueOf(alpha)});
        assertEquals("Bravo", titles(database.getTopPlayed()));
        assertEquals(null, MediaLibrary.findAudioId(String.valueOf(alpha)));

        // removeFromPlayed takes the id as findAudioId returns it and clears Bravo from both
        // played lists.
        database.removeFromPlayed(MediaLibrary.findAudioId(String.valueOf(bravo)));
        assertTrue(database.getTopPlayed().isEmpty());
        assertTrue(database.getRecentlyPlayed().isEmpty());
    }
}
