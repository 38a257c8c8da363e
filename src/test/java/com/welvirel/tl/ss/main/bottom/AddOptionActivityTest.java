/*
 * Tests the "Add to" screen under Robolectric. open starts AddOptionActivity with the songs
 * wrapped in a SongList extra, and titles reads a playlist back from MediaLibrary as one joined
 * string. The test first taps the row of an existing playlist. Then it reopens the screen, taps
 * row 0, names a new playlist in the dialog that appears and confirms it.
 */
package com.welvirel.tl.ss.main.bottom;

import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.SongList;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** "Add to": the songs given go into a playlist picked, or a new one. */
@RunWith(RobolectricTestRunner.class)
public class AddOptionActivityTest {

    /**
     * Supplies the application context used for the intent and the test library in which the
     * playlist is made.
     */
    private final DetailRun run = new DetailRun();

    private AddOptionActivity open(ArrayList<Song> songs) {
        Intent intent = new Intent(run.app, AddOptionActivity.class).putExtra("BOTTOM_ADD_DATA", new SongList(songs));
        return DetailRun.open(AddOptionActivity.class, intent);
    }

    private String titles(String playlist) {
        StringBuilder titles = new StringBuilder();
        // Titles are appended with no separator, so an expected value such as "BravoCharlieDelta"
        // fixes both which songs are there and their order.
        MediaLibrary.getSongs("PLAYLISTS", playlist).forEach(song -> titles.append(song.title));
        return titles.toString();
    }

    @Test
    public void songsGoIntoThePickedPlaylistOrANewOne() {
        long road = run.library.playlist("Road", 1);
        ArrayList<Song> blue = MediaLibrary.getSongs("ALBUMS", "20");
        AddOptionActivity options = open(blue);
        row(options.findViewById(R.id.recyclerView), 3).performClick();
        // The second check shows album "20" holds Charlie and Delta, so Bravo was already in Road
        // and the added songs come after it.
        assertEquals("BravoCharlieDelta", titles(String.valueOf(road)));
        // Adding to an existing playlist needs no further input, so the screen is already
        // finishing right after the tap.
        assertTrue(options.isFinishing());

        options = open(blue);
        row(options.findViewById(R.id.recyclerView), 0).performClick();
        // Pending main-thread work must run before the fragment is looked up, because a
        // DialogFragment's show commits a fragment transaction that only executes later.
        settle(() -> false);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) options.getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG")).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_playlist)).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        // The new playlist is read at the id right after Road's, so the test relies on playlists
        // being given ids in sequence.
        assertEquals("CharlieDelta", titles(String.valueOf(road + 1)));
    }
}
