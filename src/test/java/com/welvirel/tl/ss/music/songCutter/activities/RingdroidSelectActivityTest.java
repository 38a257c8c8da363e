/*
 * Checks RingdroidSelectActivity against the four songs that TestLibrary sets up. With storage
 * permission it lists them, filters them by a query, and opens the tapped one in the editor.
 * Without that permission it shows a message, then asks for storage, recording and contacts
 * permissions with codes 45, 46 and 47, and each grant leads to its own screen. A read-only card
 * instead shows an error dialog whose button finishes the activity. Storage is marked mounted
 * before each test, and only the last test changes that.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RingdroidSelectActivityTest {

    /**
     * Supplies the folder paths that the opened songs' FILE_PATH values are checked against.
     */
    private TestLibrary library;
    private RingdroidSelectActivity activity;

    @Before
    public void setUp() {
        // Mounted by default; the read-only test overrides this before it opens the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        library = new TestLibrary().withFourSongs();
    }

    private RecyclerView open() {
        activity = Robolectric.buildActivity(RingdroidSelectActivity.class).setup().get();
        // Idling the main looper lets work posted during setup fill the list before the test reads
        // its adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void songsAreListedFilteredAndOpenedInTheEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView list = open();
        assertEquals(4, list.getAdapter().getItemCount());

        // The query "Bob" leaves two of the four songs; the first of them is Charlie.mp3 in the
        // jazz folder, with id 4.
        activity.onQueryTextChange("Bob");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(library.jazzFolder + "/Charlie.mp3", editor.getStringExtra("FILE_PATH"));
        assertEquals("4", editor.getStringExtra("AUDIO_ID"));
    }

    @Test
    public void storageRecordAndContactsAreAskedForWithCodes45To47() {
        // Opened without READ_EXTERNAL_STORAGE, so the permission message shows instead of a
        // filled list.
        RecyclerView list = open();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_message_layout).getVisibility());
        activity.findViewById(R.id.button_allow).performClick();
        assertEquals(45, shadow.getLastRequestedPermission().requestCode);
        // Granted in the shadow application before the result arrives, so the activity's check
        // passes and the four songs load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(45, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getItemCount());

        // The record item needs RECORD_AUDIO; once granted, the editor is started for a result
        // with request code 1 and the FILE_PATH "record".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_record));
        assertEquals(46, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(46, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult record = shadow.getNextStartedActivityForResult();
        assertEquals("record", record.intent.getStringExtra("FILE_PATH"));
        assertEquals(1, record.requestCode);

        // A long click on row 1 asks for contacts with code 47; once granted, the picker receives
        // that song's MediaStore uri, id 1 here.
        list.getChildAt(1).performLongClick();
        assertEquals(47, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("content://media/external/audio/media/1", contact.getStringExtra(IntentKeys.RINGTONE_URI));
    }

    @Test
    public void aReadOnlyCardShowsItsErrorAndFinishes() {
        // A read-only card must show the sdcard_readonly message, and its positive button must
        // finish the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sdcard_readonly), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
