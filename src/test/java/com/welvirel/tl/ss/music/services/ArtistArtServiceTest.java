package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvirel.stubs.LastFmServer;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.network.ApiClient;
import com.welvirel.tl.ss.music.setting.SettingsAlbumArtFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ArtistArtServiceTest {

    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    @Test
    public void downloadFromTheSettingsSavesTheArtOfTheArtistTheServerKnowsAndNoneForTheOther() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onMaxChanged(int max) {
            }
        });
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", images.newFile("Ann.png"));
        LastFmServer server = new LastFmServer(images.getRoot());
        try {
            PreferenceManager.getDefaultSharedPreferences(library.context).edit()
                    .putString(ApiClient.BASE_URL_KEY, server.getBaseUrl()).commit();

            SettingsAlbumArtFragment settings = Robolectric.setupActivity(SettingsAlbumArtFragment.class);
            android.preference.Preference artistArt = settings.findPreference("preference_key_artist_art");
            artistArt.getOnPreferenceClickListener().onPreferenceClick(artistArt);
            Intent started = shadowOf(settings).getNextStartedService();
            assertEquals(ArtistArtService.class.getName(), started.getComponent().getClassName());

            ArtistArtService service = Robolectric.buildService(ArtistArtService.class, started)
                    .create().startCommand(0, 1).get();
            for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop();
        }

        HashMap<String, String> art = new HashMap<>();
        for (Artist artist : MusicDatabase.getInstance(library.context).getArtists()) {
            art.put(artist.name, artist.imageUri);
        }
        File thumbnails = new File(library.context.getCacheDir(), "artistThumbnails");
        assertEquals("file://" + new File(thumbnails, "100").getPath(), art.get("Ann"));
        assertTrue(new File(thumbnails, "100").length() > 0);
        // Bob is unknown to the server: no art, and no empty file taken for his art next time.
        assertNull(art.get("Bob"));
        assertFalse(new File(thumbnails, "200").exists());
    }
}
