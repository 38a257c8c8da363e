/*
 * A preference screen for the music library. Changing the scan frequency stores the new value and
 * resets the launch counter. The rebuild entry sets the first-launch flag and then relaunches the
 * app from its launch intent. The flag is written before the relaunch, so it is already stored
 * when the new start begins.
 */
package com.welvirel.tl.ss.music.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvirel.tl.ss.music.library.Preferences;
import com.ssms.slc.oneui3.R;

public class SettingsMusicLibraryFragment extends PreferenceActivity {

    private Preference rebuildLibraryPreference;
    private ListPreference scanFrequencyPreference;

    private boolean restartApp(Preference preference) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, true);
        Intent launchIntent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName() );
        // CLEAR_TOP with NEW_TASK clears activities above the launched one in its task, and
        // NO_HISTORY keeps the relaunched activity off the back stack once the user leaves it.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // This screen finishes first, and then the launch intent is sent.
        finish();
        startActivity(launchIntent);
        return false;
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_music_library);
        // The cast needs this key to be a ListPreference in settings_music_library.
        scanFrequencyPreference =
                (ListPreference)getPreferenceManager().findPreference("preference_key_scan_frequency");
        scanFrequencyPreference.setOnPreferenceChangeListener((preference, newValue) -> resetLaunchCount(preference, newValue));
        rebuildLibraryPreference =
                 getPreferenceManager().findPreference("preference_key_rebuild_music_library");
        rebuildLibraryPreference.setOnPreferenceClickListener(pref -> restartApp(pref));
    }

    /**
     * Returning true lets the new scan frequency be saved. It goes to LAUNCH_SCAN_SET too, which
     * the launch scan reads. The counter restarts at 0 whatever value was picked.
     */
    private static boolean resetLaunchCount(Preference preference, Object newValue) {
        // newValue arrives as the chosen entry's string, so an entry value of "5" is stored as the
        // int 5; parseInt needs every entry value to be numeric.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_SCAN_SET, Integer.parseInt((String) newValue));
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        return true;
    }

}
