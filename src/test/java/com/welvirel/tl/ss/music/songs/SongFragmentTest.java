/*
 * Tests the song list's actions by clicking real rows of the shown SongFragment and checking what
 * they start: queue changes, chooser and send intents, deletes, folder grants and the ringtone
 * setting. Each test shows the fragment with showSongs and waits for its rows to load. It then
 * acts in one of two ways: action picks from one song's overflow menu, and selectAndSend
 * long-clicks a row and then broadcasts an edit-bar action. Results are read from started intents,
 * named dialog fragments, the music service's queue or the rows left in the list.
 */
package com.welvirel.tl.ss.music.songs;

import static com.welvirel.stubs.DetailRun.assertTitles;
import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.dialogs.GrantPermissionDialog;
import com.welvirel.tl.ss.music.library.MediaLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

/**
 * The song list's actions: on one song from its overflow menu, on the selection from the edit bar.
 */
@RunWith(RobolectricTestRunner.class)
public class SongFragmentTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own run and its own
     * fragment and songs fields.
     */
    private final DetailRun run = new DetailRun();
    private SongFragment fragment;
    private RecyclerView songs;

    private void showSongs(int count) {
        fragment = DetailRun.show(new SongFragment());
        songs = fragment.getView().findViewById(R.id.recyclerView);
        // The adapter is expected to hold one item more than there are songs: four songs give five
        // items. Song rows are therefore addressed from 1, and row 4 is the last song.
        settle(() -> list(songs).getAdapter().getItemCount() == count + 1);
    }

    /** Opens the overflow menu of the song at the row and picks the action. */
    private void action(int row, int id) {
        row(songs, row).findViewById(R.id.listViewOverflow).performClick();
        // The overflow click is expected to leave its menu in fragment.dialog, where the action's
        // view is looked up by id.
        fragment.dialog.findViewById(id).performClick();
        settle(() -> false);
    }

    private void selectAndSend(int row, String action) {
        // The long click starts a selection on that row. The broadcast then stands in for the edit
        // bar's button, which acts on that selection.
        row(songs, row).performLongClick();
        run.app.sendBroadcast(new Intent(action));
        settle(() -> false);
    }

    private AlertDialog dialog(String tag) {
        return DetailRun.dialog(fragment, tag);
    }

    @Test
    public void playNextAndAddToQueuePutTheSongIntoThePlayingQueue() {
        run.app.getPlaybackHandler().playFrom(MediaLibrary.getSongs("ALBUMS", "10"), 0);
        run.service();
        // Album 10 is already playing from its first song when the list opens.
        showSongs(4);
        action(4, R.id.play_next);
        action(3, R.id.add_to_queue);
        // Delta, from row 4, must land right after the playing Alpha, while Charlie, from row 3,
        // goes to the end.
        assertTitles("Alpha,Delta,Bravo,Charlie", run.app.getMusicService().getQueue());
    }

    @Test
    public void selectionGoesToTheQueueThroughTheAddScreen() {
        showSongs(4);
        selectAndSend(2, "EDIT_MODE_ADD");
        Intent add = shadowOf(fragment.getActivity()).getNextStartedActivity();
        Activity options = DetailRun.open(AddOptionActivity.class, add);
        row(options.findViewById(R.id.recyclerView), 1).performClick();
        assertTitles("Bravo", run.service().getQueue());
    }

    @Test
    public void touchesOnARowBeingReboundAreIgnored() {
        showSongs(4);
        View song = row(songs, 2);
        // notifyDataSetChanged leaves every bound row without a valid adapter position until the
        // next layout. The clicks below hit song in that window and must change nothing.
        songs.getAdapter().notifyDataSetChanged();
        song.performLongClick();
        song.findViewById(R.id.listViewOverflow).performClick();
        assertEquals(0, ((EditableSongAdapter) songs.getAdapter()).getSelectedSongs().size());
        // No overflow menu may have opened from the stale row either.
        assertNull(fragment.dialog);
    }

    @Test
    public void shareInEditModeSendsTheSelectedSongsAndDeletesNothing() {
        showSongs(4);
        selectAndSend(1, "EDIT_MODE_SHARE");
        Intent send = shadowOf(fragment.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Row 1's song is expected to have media id 2, so the stream list holds just that one uri.
        assertEquals(Collections.singletonList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2)),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Sharing must not lead into the delete confirmation.
        assertNull(fragment.getFragmentManager().findFragmentByTag("DELETE_FILES"));
    }

    @Test
    public void deleteRemovesTheSelectedSongFileAndRow() throws Exception {
        // Delta is row 4's song, so a real file is made for it where the library keeps it.
        File file = new File(run.library.jazzFolder, "Delta.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        showSongs(4);
        selectAndSend(4, "EDIT_MODE_DELETE");
        dialog("DELETE_FILES").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the list must fall from five items to four.
        settle(() -> list(songs).getAdapter().getItemCount() == 4);
        assertEquals("Alpha,Bravo,Charlie", texts(songs, 1, R.id.listViewTitleText));
        assertEquals(false, file.exists());
    }

    @Test
    public void songOnAnotherStorageAsksForTheFolderFirstThenConfirmsThatSong() {
        // Echo lies under a storage path other than the one the rest of the library uses, so
        // deleting it needs a folder grant.
        run.library.song(5, "Echo", "Blue", 20, "Bob", 200, "/storage/0A0B-0C0D/Music", 1000);
        showSongs(5);
        selectAndSend(5, "EDIT_MODE_DELETE");
        // The folder picker is asked for first, and the confirmation that follows names only
        // Echo.mp3.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, DetailRun.grantFolder(fragment).getAction());
        assertEquals(run.app.getString(R.string.these_files_will_be_deleted_permanently) + "\n \nEcho.mp3.\n",
                shadowOf(dialog("DELETE_FILES")).getMessage().toString());
    }

    @Test
    public void folderGrantDialogOutlivesARotation() {
        // The dialog is hosted in a plain activity, so it is tested apart from the song list.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new GrantPermissionDialog(host.get()).show(host.get().getSupportFragmentManager(), "GRANT_PERMISSION");
        settle(() -> false);
        // recreate destroys and rebuilds the activity. The dialog must come back by its tag and
        // still work from the new instance.
        host.recreate();
        DialogFragment grant = (DialogFragment) host.get().getSupportFragmentManager().findFragmentByTag("GRANT_PERMISSION");
        ((AlertDialog) grant.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        // The picker must be started for a result, from the rebuilt activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(host.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareSendsTheSongsContentUri() {
        showSongs(4);
        action(3, R.id.share);
        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Row 3's song is expected to have media id 4.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 4),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ringtoneAsksForTheSettingsGrantThenSetsTheSong() {
        AppOpsManager ops = run.app.getSystemService(AppOpsManager.class);
        // The write-settings app op is denied, so the first ringtone pick must ask for the grant
        // instead of setting anything.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        showSongs(4);
        action(1, R.id.use_as_ringtone);
        dialog("WRITE_SETTINGS").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(fragment.getActivity()).getNextStartedActivity().getAction());
        // Once the op is allowed, the same pick must make row 1's song, media id 2, the default
        // ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), run.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        action(1, R.id.use_as_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(run.app, RingtoneManager.TYPE_RINGTONE));
    }
}
