/*
 * A preference screen with two entries, one for artist art and one for album art; tapping either
 * starts its background download service. The preferences are loaded from XML first so both keys
 * can be looked up and given their click handlers.
 */
package com.welvirel.tl.ss.music.setting;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.welvirel.tl.ss.music.services.AlbumsArtDownloadService;
import com.welvirel.tl.ss.music.services.ArtistArtService;
import com.ssms.slc.oneui3.R;

public class SettingsAlbumArtFragment extends PreferenceActivity {

    private PreferenceManager preferenceManager;
    private Preference artistArtPreference, downloadAlbumArtPreference;

    private boolean startAlbumArtDownload(Preference preference) {
        startService(new Intent(this, AlbumsArtDownloadService.class));
        // Returning false marks the click as unhandled here, so the preference's default click
        // handling still runs.
        return false;
    }

    private boolean startArtistArtDownload(Preference preference) {
        startService(new Intent(this, ArtistArtService.class));
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_album_art);

        preferenceManager = getPreferenceManager();
        artistArtPreference =
                preferenceManager.findPreference("preference_key_artist_art");
        downloadAlbumArtPreference =
                preferenceManager.findPreference("preference_key_download_album_art");
        // Both keys must exist in settings_album_art, because findPreference returns null for an
        // unknown key.
        artistArtPreference.setOnPreferenceClickListener(preference -> startArtistArtDownload(preference));
        downloadAlbumArtPreference.setOnPreferenceClickListener(preference -> startAlbumArtDownload(preference));
    }
}
