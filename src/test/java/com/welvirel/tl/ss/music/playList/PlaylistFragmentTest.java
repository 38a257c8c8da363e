/*
 * Drives the playlists tab and the playlist screen through DetailRun, which supplies the app and a
 * library where run.library.playlist creates playlists. Each test acts the way a user would, with
 * clicks, long clicks and the edit-mode broadcasts sent after a selection. It then checks either
 * the rows shown, through texts, or the stored songs, through MediaLibrary.getSongs. settle is
 * called after each step whose effects are posted rather than applied at once.
 */
package com.welvirel.tl.ss.music.playList;

import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.library.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlists tab and the playlist screen: create a playlist, add songs to it, rename it, remove
 * a song from it, delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFragmentTest {

    /**
     * JUnit 4 creates a new test instance for each test method, so every test gets its own
     * DetailRun.
     */
    private final DetailRun run = new DetailRun();

    /**
     * Grants storage access before any test runs. The picker test then withdraws read access to
     * reach its empty state.
     */
    public PlaylistFragmentTest() {
        shadowOf((Application) run.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Settles pending work first, so the rows read reflect the last change.
     */
    private RecyclerView playlists(PlaylistFragment tab) {
        settle(() -> false);
        return tab.getView().findViewById(R.id.recyclerView);
    }

    /** Types the name into the dialog shown under the tag and confirms it. */
    private void answer(PlaylistFragment tab, String tag, String name) {
        // The dialog is looked up by the tag its fragment was shown under. It may be a support or
        // a framework AlertDialog, so the positive button is taken from whichever class it turns
        // out to be.
        DialogFragment shown = (DialogFragment) tab.getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = shown.getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_playlist)).setText(name);
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    }

    /**
     * Joins the titles with no separator, in the order getSongs returns them. For example, Delta
     * then Alpha gives "DeltaAlpha".
     */
    private String songs(long playlist) {
        StringBuilder titles = new StringBuilder();
        MediaLibrary.getSongs("PLAYLISTS", String.valueOf(playlist)).forEach(song -> titles.append(song.title));
        return titles.toString();
    }

    @Test
    public void createdPlaylistIsListedAndTakesTheSongsPicked() {
        PlaylistFragment tab = DetailRun.show(new PlaylistFragment());
        // The add button opens the name dialog, which answer finds under "FRAGMENT_TAG".
        tab.getView().findViewById(R.id.add_playlist).performClick();
        settle(() -> false);
        answer(tab, "FRAGMENT_TAG", "Road");
        assertEquals("Road", texts(playlists(tab), 0, R.id.listViewTitleText));

        // Runs the loader on the test thread. The first playlist it returns is the one just
        // created, since the test created only that one.
        long id = new PlaylistLoader(run.app).doInBackground().get(0).id;
        // These extras open ActivityCommon on the playlist screen for that id. The id is passed as
        // a string.
        Intent intent = new Intent(run.app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "Road")
                .putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName()).putExtra("ADAPTER_VALUE", "" + id);
        ActivityCommon screen = DetailRun.open(ActivityCommon.class, intent);
        screen.findViewById(R.id.add_song_to_playlist).performClick();
        // The picker is opened with the intent that the screen's add button started.
        AddSongToPlayList picker = DetailRun.open(AddSongToPlayList.class, shadowOf(screen).getNextStartedActivity());
        RecyclerView all = picker.findViewById(R.id.recycler_view);
        // Waits until the picker lists all four library songs.
        settle(() -> list(all).getAdapter().getItemCount() == 4);
        // Picks row 3 and then row 0. The expected "DeltaAlpha" shows that the stored order is the
        // order of picking.
        row(all, 3).performClick();
        row(all, 0).performClick();
        shadowOf(picker).clickMenuItem(R.id.menu_ok);
        assertEquals("DeltaAlpha", songs(id));
    }

    @Test
    public void songPickerWithoutStorageShowsItsEmptyView() {
        // With read access denied, the picker shows its empty view instead of songs.
        shadowOf((Application) run.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AddSongToPlayList picker = DetailRun.open(AddSongToPlayList.class, new Intent(run.app, AddSongToPlayList.class));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void renamePutsTheNewNameOnThePlaylist() {
        run.library.playlist("Road");
        PlaylistFragment tab = DetailRun.show(new PlaylistFragment());
        // The long click selects the first playlist. The EDIT_MODE_RENAME broadcast then opens the
        // rename dialog under "RENAME_PLAYLIST".
        row(playlists(tab), 0).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_RENAME"));
        settle(() -> false);
        answer(tab, "RENAME_PLAYLIST", "Trip");
        assertEquals("Trip", texts(playlists(tab), 0, R.id.listViewTitleText));
    }

    @Test
    public void shareSendsTheSongsOfTheSelectedPlaylist() {
        run.library.playlist("Road", 2, 3);
        PlaylistFragment tab = DetailRun.show(new PlaylistFragment());
        row(playlists(tab), 0).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_SHARE"));
        settle(() -> false);
        // The started activity carries the send intent in EXTRA_INTENT. Its stream list holds one
        // entry per song in the playlist, which makes two here.
        Intent send = shadowOf(tab.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void removeTakesTheSelectedSongOutOfThePlaylist() {
        // Creates a playlist named "Road" from the library's songs and keeps its id, so the screen
        // can be opened on it.
        long id = run.library.playlist("Road", 2, 3);
        Intent intent = new Intent(run.app, ActivityCommon.class).putExtra("TITLE_FRAGMENT", "Road")
                .putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName()).putExtra("ADAPTER_VALUE", "" + id);
        ActivityCommon screen = DetailRun.open(ActivityCommon.class, intent);
        RecyclerView songs = screen.findViewById(R.id.recyclerView);
        // The long click selects row 2, which makes the remove button appear.
        row(songs, 2).performLongClick();
        settle(() -> false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bot_remove).getVisibility());
        DetailRun.tap(screen.findViewById(R.id.bot_remove));
        // Only "Alpha" is left, both in the stored playlist and on row 1 of the list.
        assertEquals("Alpha", songs(id));
        assertEquals("Alpha", texts(songs, 1, R.id.listViewTitleText));
    }

    @Test
    public void deleteRemovesTheSelectedPlaylist() {
        run.library.playlist("Road");
        run.library.playlist("Trip");
        PlaylistFragment tab = DetailRun.show(new PlaylistFragment());
        // Selects the second row, "Trip". After the EDIT_MODE_REMOVE broadcast, "Road" is the
        // first row.
        row(playlists(tab), 1).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_REMOVE"));
        assertEquals("Road", texts(playlists(tab), 0, R.id.listViewTitleText));
    }
}
