/*
 * Opens the album screen for album 20 "Blue" by "Bob" over the DetailRun test library and checks
 * its song list, the play-all button and the favourite toggle. Each test builds its own DetailRun,
 * so the library, database and player service start fresh.
 */
package com.welvirel.music.album;

import static com.welvirel.stubs.DetailRun.assertTitles;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.main.favorite.LibraryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    private final DetailRun run = new DetailRun();

    /**
     * The three extras identify the album; the expected rows and favourite item all come from
     * album id 20.
     */
    private AlbumActivity open() {
        Intent intent = new Intent(run.app, AlbumActivity.class).putExtra("EXTRA_ALBUM_ID", 20L)
                .putExtra("EXTRA_ALBUM_NAME", "Blue").putExtra("EXTRA_ALBUM_ARTIST", "Bob");
        return DetailRun.open(AlbumActivity.class, intent);
    }

    @Test
    public void albumListsItsSongsAndPlayAllPlaysThem() {
        RecyclerView songs = open().findViewById(R.id.recyclerView);
        assertEquals("Charlie,Delta", texts(songs, 1, R.id.name_item));
        assertEquals("4:00,1:40", texts(songs, 1, R.id.duration_item));
        // Play all sits on the first row, and the queue must hold the album's songs in list order.
        row(songs, 0).findViewById(R.id.song_playall).performClick();
        assertTitles("Charlie,Delta", run.service().getQueue());
    }

    @Test
    public void favouriteButtonAddsTheAlbumThenTakesItAway() {
        AlbumActivity screen = open();
        screen.findViewById(R.id.favorite).performClick();
        // The first click adds one favourite, so it is at index 0.
        LibraryItem item = run.app.getMusicDatabase().getFavoriteItems().get(0);
        // The subtitle counts the two songs listed in the first test.
        assertEquals("Blue 20 Bob 2 tracks", item.title + " " + item.id + " " + item.albumArtist + " " + item.subtitle);
        assertTrue(run.app.getMusicDatabase().isFavoriteItem("Blue"));
        screen.findViewById(R.id.favorite).performClick();
        // A second click on the same button removes the favourite by its title.
        assertFalse(run.app.getMusicDatabase().isFavoriteItem("Blue"));
    }
}
