/*
 * Tests the settings screens. It checks the header list and the dialog that reorders tabs. It
 * checks that the dialog opened from a notification stops ArtistArtService. It checks that
 * choosing a scan frequency resets the launch count and sets when MediaLibrary.shouldScan answers
 * true. It checks that rebuilding the library relaunches through SplashActivity, whose scan picks
 * up a new song and leaves out a hidden folder.
 */
package com.welvirel.tl.ss.music.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.activities.SplashActivity;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.touch.ItemMoveListener;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.ArtistArtService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void settingsOpenWithTheirPagesAndArrangingTabsSavesTheNewOrder() {
        // Saves three tab titles, which the arrange dialog later lists.
        MediaLibrary.saveTitles(new String[]{"SONGS", "ALBUMS", "ARTISTS"});
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        ListView headers = settings.getListView();
        // The settings list shows three headers.
        assertEquals(3, headers.getAdapter().getCount());
        // Three parents up from the list is the root LinearLayout, whose first child must be the
        // Toolbar.
        LinearLayout root = (LinearLayout) headers.getParent().getParent().getParent();
        assertTrue(root.getChildAt(0) instanceof Toolbar);

        // Header 0 starts SettingsMusicLibraryFragment as an activity.
        headers.performItemClick(null, 0, 0);
        assertEquals(SettingsMusicLibraryFragment.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Header 2 shows the arrange dialog. idle lets its fragment commit under "ARRANGE_TABS".
        headers.performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ArrangeTabsDialogFragment arrange = (ArrangeTabsDialogFragment) settings.getFragmentManager()
                .findFragmentByTag("ARRANGE_TABS");
        // A one-element array lets the lambda record that the dismiss listener ran.
        boolean[] dismissed = {false};
        arrange.setDismissListener(() -> dismissed[0] = true);
        RecyclerView tabs = arrange.getDialog().findViewById(R.id.recycler_view);
        assertEquals(3, tabs.getAdapter().getItemCount());
        // A drag of the first tab to the end: one move per neighbour passed.
        ((ItemMoveListener) tabs.getAdapter()).onItemMove(0, 1);
        ((ItemMoveListener) tabs.getAdapter()).onItemMove(1, 2);
        // Moves (0,1) then (1,2) carry SONGS from first to last. The new order is saved at once as
        // a JSON array string.
        assertEquals("[\"ALBUMS\",\"ARTISTS\",\"SONGS\"]",
                Preferences.getInstance().getString(Preferences.PrefKey.TITLES, null));
        arrange.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The listener set above runs when the dialog is dismissed.
        assertTrue(dismissed[0]);

    }

    @Test
    public void theArtistArtNotificationOpensADialogThatStopsTheDownload() {
        Intent fromNotification = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        // Launched with LAUNCHED_FROM_NOTIFICATION set to true, the activity shows a dialog during
        // setup.
        Robolectric.buildActivity(SettingActivity.class, fromNotification).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog and then draining the looper records a stop request for
        // ArtistArtService.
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
        // FIRST_LAUNCH is cleared and the count is set to 4 before the frequency changes.
        prefs.putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 4);
        // Choosing a frequency of "5" resets LAUNCH_COUNT from 4 to 0.
        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "5");
        assertEquals(0, prefs.getInt(Preferences.PrefKey.LAUNCH_COUNT, -1));
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 4);
        // With a frequency of 5, a count of 4 does not scan and a count of 5 does.
        assertFalse(MediaLibrary.shouldScan());
        prefs.putInt(Preferences.PrefKey.LAUNCH_COUNT, 5);
        assertTrue(MediaLibrary.shouldScan());
    }

    @Test
    public void rebuildingTheLibraryPicksUpASongAddedSinceAndLeavesOutAHiddenFolder() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        shadowOf((Application) library.context).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onMaxChanged(int max) {
            }
        });
        // Adds "Echo" by "Cleo" to rockFolder after the first build and hides jazzFolder. Only a
        // fresh scan can reflect both.
        library.song(5, "Echo", "Waves", 30, "Cleo", 300, library.rockFolder, 10000);
        Preferences.getInstance().putString(library.jazzFolder, "hide");

        SettingsMusicLibraryFragment page = Robolectric.setupActivity(SettingsMusicLibraryFragment.class);
        Preference rebuild = page.findPreference("preference_key_rebuild_music_library");
        // The rebuild entry finishes its page and starts the splash activity.
        rebuild.getOnPreferenceClickListener().onPreferenceClick(rebuild);
        assertTrue(page.isFinishing());
        // The relaunch: the splash scans again and opens the main screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        // Polls up to 100 times, sleeping 20 ms and advancing the looper by 100 ms each time,
        // until the splash starts its next activity.
        for (int i = 0; i < 100 && shadowOf(splash).getNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        StringBuilder artists = new StringBuilder();
        for (Artist artist : MusicDatabase.getInstance(library.context).getArtists()) {
            // Artists with no visible song are skipped, so those found only in the hidden folder
            // are left out.
            if (!MediaLibrary.hasNoVisibleSongs("ARTIST", String.valueOf(artist.id))) {
                artists.append(artist.name).append(' ');
            }
        }
        assertEquals("Ann Cleo ", artists.toString());
        StringBuilder songs = new StringBuilder();
        for (Song song : MediaLibrary.getSongs("SONGS", "")) {
            songs.append(song.title).append(' ');
        }
        // The hidden folder's songs are missing, and the newly added "Echo" is present.
        assertEquals("Alpha Bravo Echo ", songs.toString());
    }
}
