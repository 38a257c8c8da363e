package com.welvirel.tl.ss.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.services.ArtistArtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void settingsOpenWithTheirPages() {
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        ListView headers = settings.getListView();
        assertEquals(3, headers.getAdapter().getCount());
        LinearLayout root = (LinearLayout) headers.getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);

        headers.performItemClick(null, 0, 0);
        assertEquals(SettingsMusicLibraryFragment.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

    }

    @Test
    public void theArtistArtNotificationOpensADialogThatStopsTheDownload() {
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        Robolectric.buildActivity(SettingActivity.class, fromNotification).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ArtistArtService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theScanFrequencyChosenIsTheOneTheLaunchScanCounts() {
        SettingsMusicLibraryFragment library = Robolectric.setupActivity(SettingsMusicLibraryFragment.class);
        Preference frequency = library.findPreference("preference_key_scan_frequency");
        Preferences prefs = Preferences.getInstance();
        prefs.putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 4);
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "5");
        assertEquals(0, prefs.getInt(Preferences.PrefKey.LAUNCH_COUNT, -1));
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 4);
        assertFalse(MediaLibrary.shouldScan());
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 5);
        assertTrue(MediaLibrary.shouldScan());
    }
}
