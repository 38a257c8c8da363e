package com.welvirel.tl.ss.main.scanMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.library.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanMusicLibraryTest {

    @Test
    public void theScanScreenSetsTheScanFrequencyAndAsksForARebuild() {
        new TestLibrary().withFourSongs();
        ScanMusicLibrary scan = Robolectric.setupActivity(ScanMusicLibrary.class);
        scan.findViewById(R.id.scan_frequency).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.num_10).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_SCAN_SET, -1));

        scan.findViewById(R.id.build_lib_layout).performClick();
        assertTrue(scan.isFinishing());
        List<Intent> sent = shadowOf(scan.getApplication()).getBroadcastIntents();
        assertEquals("ACTION_RESTART_APP", sent.get(sent.size() - 1).getAction());
    }
}
