/*
 * Each test puts artists into the music database and shows ArtistFragment through DetailRun. It
 * waits until the adapter holds one row per artist plus a header. Edit-mode actions are sent as
 * the app broadcasts EDIT_MODE_SHARE and EDIT_MODE_DELETE. Their results are read from the
 * activity the tab starts or from the dialog tagged DELETE_FILES.
 */
package com.welvirel.tl.ss.music.artist;

import static com.welvirel.stubs.DetailRun.dialog;
import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.music.model.Artist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The artist tab: reload, edit-mode share, and delete of artists whose songs need a folder grant. */
@RunWith(RobolectricTestRunner.class)
public class ArtistFragmentTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own DetailRun.
     */
    private final DetailRun run = new DetailRun();
    /**
     * Set by showArtists; the tests call the tab's reload and grant steps through it.
     */
    private ArtistFragment tab;

    /** Shows the tab with these artists in the library, once their rows and the header are listed. */
    private RecyclerView showArtists(Artist... shown) {
        run.app.getMusicDatabase().setArtists(new ArrayList<>(Arrays.asList(shown)));
        tab = DetailRun.show(new ArtistFragment());
        RecyclerView artists = tab.getView().findViewById(R.id.recyclerView);
        // The extra row is the header at position 0, so the first artist sits at position 1.
        settle(() -> list(artists).getAdapter().getItemCount() == shown.length + 1);
        return artists;
    }

    @Test
    public void reloadWithNoArtistsLeftTakesTheirRowsOff() {
        RecyclerView artists = showArtists(new Artist(100, "Ann", null, 2, 1));
        run.app.getMusicDatabase().setArtists(new ArrayList<>());
        // onSongDeleted makes the tab read the now empty artist list again.
        tab.onSongDeleted();
        // The condition is never true; it is used only to let queued work run.
        settle(() -> false);
        // Only the header is left.
        assertEquals(1, artists.getChildCount());
    }

    @Test
    public void touchesOnAnArtistBeingReboundAreIgnored() {
        RecyclerView artists = showArtists(new Artist(100, "Ann", null, 2, 1));
        // The row view is taken before the adapter is told its data changed, so the touches below
        // land on a row being rebound.
        View artist = row(artists, 1);
        artists.getAdapter().notifyDataSetChanged();
        artist.performLongClick();
        artist.performClick();
        assertEquals(0, ((ArtistAdapter) artists.getAdapter()).selectedCount);
    }

    @Test
    public void shareSendsTheSongsOfTheSelectedArtist() {
        RecyclerView artists = showArtists(new Artist(100, "Ann", null, 2, 1));
        row(artists, 1).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_SHARE"));
        settle(() -> false);
        // The send intent is wrapped in a chooser, which carries it as EXTRA_INTENT.
        Intent send = shadowOf(tab.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAfterTheFolderGrantConfirmsTheSelectedArtistsSongs() {
        // A fifth song by Cid lives on a removable-volume path, which is what calls for the folder
        // grant.
        run.library.song(5, "Echo", "Red", 30, "Cid", 300, "/storage/0A0B-0C0D/Music", 1000);
        RecyclerView artists = showArtists(new Artist(100, "Ann", null, 2, 1),
                new Artist(200, "Bob", null, 2, 1), new Artist(300, "Cid", null, 1, 1));
        // With the header at 0, Ann at 1 and Bob at 2, position 3 is Cid, labelled by the first
        // letter of the name.
        assertEquals("C", ((ArtistAdapter) artists.getAdapter()).getLabel(3));
        // The long press on Bob starts selection mode, so the plain click that follows adds Cid to
        // it rather than opening Cid.
        row(artists, 2).performLongClick();
        row(artists, 3).performClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        settle(() -> false);
        DetailRun.grantFolder(tab);
        // The message lists the file names of Bob's and Cid's songs, each followed by a full stop
        // and a newline.
        assertEquals(run.app.getString(R.string.these_files_will_be_deleted_permanently) + "\n \nCharlie.mp3.\nDelta.mp3.\nEcho.mp3.\n",
                shadowOf(dialog(tab, "DELETE_FILES")).getMessage().toString());
    }
}
