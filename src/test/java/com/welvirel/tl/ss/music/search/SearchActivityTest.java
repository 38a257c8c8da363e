/*
 * Builds a library of the four base songs plus four more, and hides one folder through a
 * preference. It then types into SearchActivity's search view and reads the grouped result rows.
 * An empty query clears the results. Searching "rover" and tapping the song row requests a service
 * start. The test builds MusicService from that recorded intent and checks that the tapped song
 * plays alone in the queue.
 */
package com.welvirel.tl.ss.music.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** The rows shown: headers and the titles of the items under them. */
    private static String rows(RecyclerView list) {
        // Runs pending work, then measures and lays out the list 20000 px tall so that every
        // result row becomes a child. For each child it takes the section header if there is one,
        // otherwise the list title, otherwise the grid title, and joins the texts with commas.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.section_header);
            for (int id : new int[]{R.id.listViewTitleText, R.id.gridViewTitleText}) {
                // Keeps the first view found, checking the header first, then the list title, then
                // the grid title.
                title = title != null ? title : (TextView) list.getChildAt(i).findViewById(id);
            }
            text.append(text.length() > 0 ? "," : "").append(title.getText());
        }
        return text.toString();
    }

    @Test
    public void roFindsTheMatchingSongAlbumArtistAndGenreButNotThoseOfAHiddenFolderAndATappedSongPlays() {
        TestLibrary library = new TestLibrary().withFourSongs();
        library.song(5, "Rover", "Garden", 30, "Cleo", 300, library.rockFolder, 10000);
        library.song(6, "Quiet", "Round Trip", 40, "Dan", 400, library.rockFolder, 10000);
        library.song(7, "Tide", "Sea", 50, "Robin", 500, library.rockFolder, 10000);
        // "Rocket" matches "ro" in its title, album and artist. It sits in jazzFolder, which is
        // hidden below, so none of those matches may appear.
        library.song(8, "Rocket", "Rocks", 60, "Roger", 600, library.jazzFolder, 10000);
        MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onMaxChanged(int max) {
            }
        });
        // The preference is keyed by the folder's path, with the value "hide".
        Preferences.getInstance().putString(library.jazzFolder, "hide");
        // Sets up Picasso's provider under this authority before the activity is created.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");

        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        SearchView query = search.findViewById(R.id.search_view);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        query.setQuery("ro", false);
        // Letter case is ignored, so "ro" also matches "Round Trip", "Robin" and "Rock". Each
        // group is shown under its own header row.
        assertEquals("Songs,Rover,Albums,Round Trip,Artists,Robin,Genres,Rock", rows(list));
        query.setQuery("", false);
        // An empty query leaves the adapter with no items.
        assertEquals(0, list.getAdapter().getItemCount());

        query.setQuery("rover", false);
        // Lays the rows out so that child 1, the "Rover" row under the "Songs" header, exists to
        // be clicked.
        rows(list);
        // This is the file path the player will open for "Rover". It is registered with
        // ShadowMediaPlayer before the tap so the player can prepare it.
        String path = library.rockFolder + "/Rover.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        list.getChildAt(1).performClick();
        Intent started = shadowOf(search.getApplication()).getNextStartedService();
        MusicService player = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rover", player.getCurrentSong().title);
        // Tapping a search result queues only that song.
        assertEquals(1, player.getQueue().size());
    }
}
