package com.welvirel.music.album;

import static com.welvirel.stubs.DetailRun.list;
import static com.welvirel.stubs.DetailRun.row;
import static com.welvirel.stubs.DetailRun.settle;
import static com.welvirel.stubs.DetailRun.texts;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.DetailRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album tab's edit-mode delete and fast-scroll labels. */
@RunWith(RobolectricTestRunner.class)
public class AlbumFragmentTest {

    private final DetailRun run = new DetailRun();

    @Test
    public void deleteTakesTheSelectedAlbumOffTheGrid() {
        AlbumFragment tab = DetailRun.show(new AlbumFragment());
        RecyclerView albums = tab.getView().findViewById(R.id.recyclerView);
        settle(() -> list(albums).getAdapter().getItemCount() == 3);
        assertEquals("S", ((AlbumAdapter) albums.getAdapter()).getLabel(2));
        row(albums, 2).performLongClick();
        run.app.sendBroadcast(new Intent("EDIT_MODE_DELETE"));
        settle(() -> false);
        DialogFragment confirm = (DialogFragment) tab.getFragmentManager().findFragmentByTag("DELETE_FILES");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> list(albums).getAdapter().getItemCount() == 2);
        assertEquals("Blue", texts(albums, 1, R.id.gridViewTitleText));
    }
}
