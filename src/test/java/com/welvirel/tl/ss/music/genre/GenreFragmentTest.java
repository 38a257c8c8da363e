/*
 * Robolectric tests for the genre tab's edit mode: a long press selects a genre, then a broadcast
 * asks for share or delete, and the tests check the chooser's streams or the delete dialog text.
 */
package com.welvirel.tl.ss.music.genre;

import static com.welvirel.stubs.DetailRun.dialog;
import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The genre tab's edit-mode share and delete. */
@RunWith(RobolectricTestRunner.class)
public class GenreFragmentTest {

    private final DetailRun run = new DetailRun();

    /**
     * Shows the tab through DetailRun, waits until the grid holds the given number of genres, and
     * returns the grid.
     */
    private RecyclerView show(GenreFragment tab, int genres) {
        DetailRun.show(tab);
        RecyclerView grid = tab.getView().findViewById(R.id.recyclerView);
        settle(() -> list(grid).getAdapter().getItemCount() == genres);
        return grid;
    }

    @Test
    public void shareSendsTheSongsOfTheSelectedGenre() {
        GenreFragment tab = new GenreFragment();
        // A long press on row 1 selects that genre in edit mode before the share broadcast.
        row(show(tab, 2), 1).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_SHARE"));
        settle(() -> false);
        // The started intent is a chooser, so the send intent is read from EXTRA_INTENT; its
        // streams are audio ids 2 then 1.
        Intent send = shadowOf(tab.getActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteAfterTheFolderGrantConfirmsTheSelectedGenresSongs() {
        // Song 5, under a removable volume path, joins the "Pop" genre, which the tab then shows
        // as a third genre.
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Genres.Members.AUDIO_ID,
                run.library.song(5, "Echo", "Red", 30, "Cid", 300, "/storage/0A0B-0C0D/Music", 1000));
        run.library.resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", run.library.genre("Pop")), member);
        GenreFragment tab = new GenreFragment();
        row(show(tab, 3), 1).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        settle(() -> false);
        // Only after the folder grant does the DELETE_FILES dialog list the file, Echo.mp3.
        DetailRun.grantFolder(tab);
        assertEquals(run.app.getString(R.string.these_files_will_be_deleted_permanently) + "\n \nEcho.mp3.\n",
                shadowOf(dialog(tab, "DELETE_FILES")).getMessage().toString());
    }
}
