/*
 * Drives SplashActivity in Robolectric through three cases. With storage granted, it starts
 * SSmusicActivity after reading the library, and it does so even when the read fails. With storage
 * denied, it shows a dialog whose negative button finishes it. Each test builds a fresh activity.
 * The first two tests poll through nextScreen, which sleeps in real time between looper runs so
 * that work off the main thread can end before the next intent is read.
 */
package com.welvirel.tl.ss.music.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.main.SSmusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The screen the splash opens once its scan ends, waited for up to ten seconds. */
    private static Intent nextScreen(SplashActivity splash) throws InterruptedException {
        Intent next = null;
        // Runs at most 100 rounds of 20 ms real sleep plus 100 ms of looper time, and stops at the
        // first recorded start; it returns null if none came.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(20);
            // idleFor moves the fake clock forward, so runnables posted with a delay also run, not
            // only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void scansTheSongsWithProgressThenOpensTheMainScreen() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        // The grant is made before setup() runs onCreate, so the permission-request path of the
        // third test is not taken.
        shadowOf((Application) library.context).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertNotNull(next);
        assertEquals(SSmusicActivity.class.getName(), next.getComponent().getClassName());
        // The main screen can tell from this action that it was opened by the splash.
        assertEquals("FROM_SPLASH", next.getAction());
        ProgressBar progress = splash.findViewById(R.id.building_library_progress);
        // two artists, Ann and Bob, were read into the library
        assertEquals(2, progress.getMax());
        // Progress equal to the maximum shows the scan reached every artist it counted.
        assertEquals(2, progress.getProgress());
        // The splash finishes itself once it has handed over to the main screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aScanThatFailsStillOpensTheMainScreen() throws Exception {
        // no MediaStore: the artists' query answers null and the scan throws
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        assertNotNull(next);
        assertEquals(SSmusicActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deniedStorageShowsTheDialog() {
        // Songs exist but nothing is granted, so the activity asks for both permissions with
        // request code 33.
        new TestLibrary().withFourSongs();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(33, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The test delivers the refusal itself, because Robolectric only records permission
        // requests and never answers them.
        splash.onRequestPermissionsResult(33,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(splash.getString(R.string.grant_permission), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Running the looper lets the work queued by the click, including the finish, take place.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
