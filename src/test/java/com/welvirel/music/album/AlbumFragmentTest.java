/*
 * Runs the album grid tab in a Robolectric host and drives edit mode through the broadcasts the
 * tab listens for: a long click selects an album, EDIT_MODE_DELETE or EDIT_MODE_SHARE acts on the
 * selection. settle keeps running pending work until its condition holds, so each step waits for
 * the adapter to reach the expected album count. The folder grant test adds a fourth album whose
 * song lies under another storage path.
 */
package com.welvirel.music.album;

import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The album tab's edit-mode delete (with and without a folder grant), share and fast-scroll labels. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    private final DetailRun run = new DetailRun();

    @Test
    public void deleteTakesTheSelectedAlbumOffTheGrid() {
        AlbumFragment tab = DetailRun.show(new AlbumFragment());
        RecyclerView albums = tab.getView().findViewById(R.id.recyclerView);
        // The test library starts with three albums.
        settle(() -> list(albums).getAdapter().getItemCount() == 3);
        // The fast-scroll label is taken from the album's name at that position.
        assertEquals("S", ((AlbumAdapter) albums.getAdapter()).getLabel(2));
        row(albums, 2).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        // A condition that never holds, so settle just lets pending work run until the confirm
        // dialog is shown.
        settle(() -> false);
        DialogFragment confirm = (DialogFragment) tab.getFragmentManager().findFragmentByTag("DELETE_FILES");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> list(albums).getAdapter().getItemCount() == 2);
        assertEquals("Blue", texts(albums, 1, R.id.gridViewTitleText));
    }

    @Test
    public void deleteAfterTheFolderGrantConfirmsTheSelectedAlbumsSongs() {
        // Song 5 "Echo" forms album 30 "Red", giving the grid a fourth album.
        run.library.song(5, "Echo", "Red", 30, "Cid", 300, "/storage/0A0B-0C0D/Music", 1000);
        AlbumFragment tab = DetailRun.show(new AlbumFragment());
        RecyclerView albums = tab.getView().findViewById(R.id.recyclerView);
        settle(() -> list(albums).getAdapter().getItemCount() == 4);
        // The long click starts edit mode with row 1 selected; the plain click then adds row 2.
        row(albums, 1).performLongClick();
        row(albums, 2).performClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        settle(() -> false);
        DetailRun.grantFolder(tab);
        // The confirmation lists every song of both selected albums, each on its own line after
        // the warning text.
        assertEquals(run.app.getString(R.string.these_files_will_be_deleted_permanently) + "\n \nCharlie.mp3.\nDelta.mp3.\nEcho.mp3.\n",
                shadowOf(DetailRun.dialog(tab, "DELETE_FILES")).getMessage().toString());
    }

    @Test
    public void touchesOnAnAlbumBeingReboundAreIgnored() {
        AlbumFragment tab = DetailRun.show(new AlbumFragment());
        RecyclerView albums = tab.getView().findViewById(R.id.recyclerView);
        settle(() -> list(albums).getAdapter().getItemCount() == 3);
        View album = row(albums, 1);
        // Rebinding makes the held row view stale, so its long click and click must not select
        // anything.
        albums.getAdapter().notifyDataSetChanged();
        album.performLongClick();
        album.performClick();
        assertEquals(0, ((AlbumAdapter) albums.getAdapter()).selectedCount);
    }

    @Test
    public void shareSendsTheSongsOfTheSelectedAlbum() {
        AlbumFragment tab = DetailRun.show(new AlbumFragment());
        RecyclerView albums = tab.getView().findViewById(R.id.recyclerView);
        settle(() -> list(albums).getAdapter().getItemCount() == 3);
        row(albums, 1).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_SHARE"));
        settle(() -> false);
        // The share goes through a chooser whose EXTRA_INTENT is the actual send intent.
        Intent send = shadowOf(tab.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Songs 4 and 3 are expected in this order, the order the album supplies them.
        assertEquals(Arrays.asList(song(4), song(3)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Builds the external-volume content URI the share intent carries for a song id.
     */
    private static Uri song(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }
}
