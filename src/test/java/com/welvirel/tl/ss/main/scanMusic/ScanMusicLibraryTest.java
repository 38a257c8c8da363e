/*
 * Opens the scan settings screen over a four-song test library and picks 5 in its frequency
 * dialog, checking that it is saved as LAUNCH_SCAN_SET. It then taps the rebuild row and checks
 * that the screen finishes and that the last broadcast sent was ACTION_RESTART_APP. Taps are sent
 * to the root view at the target's centre, so they pass through normal touch dispatch.
 */
package com.welvirel.tl.ss.main.scanMusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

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

    /** A finger down and up on the middle of the view, given to its window as a tap would be. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates, so the root view routes the event down to this
        // view.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main-thread work the tap posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theScanScreenSetsTheScanFrequencyAndAsksForARebuild() {
        new TestLibrary().withFourSongs();
        ScanMusicLibrary scan = Robolectric.setupActivity(ScanMusicLibrary.class);
        tap(scan.findViewById(R.id.scan_frequency));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // 3 is checked at first; the tap on the radio button 5 checks it alone
        tap(dialog.findViewById(R.id.check5));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default of -1 tells an unset value apart from any frequency the dialog can store.
        assertEquals(5, Preferences.getInstance().getInt(Preferences.PrefKey.LAUNCH_SCAN_SET, -1));

        tap(scan.findViewById(R.id.build_lib_layout));
        assertTrue(scan.isFinishing());
        List<Intent> sent = shadowOf(scan.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked, so earlier ones sent by the screen do not matter.
        assertEquals("ACTION_RESTART_APP", sent.get(sent.size() - 1).getAction());
    }
}
