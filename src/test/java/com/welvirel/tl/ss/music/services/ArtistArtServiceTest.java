/*
 * Checks the settings entries that download artist art and album art. downloadFromTheSettings
 * points ApiClient at a LastFmServer that serves images from a temporary folder. It clicks the
 * entry, checks which service was started, runs that service and polls until the service stops
 * itself. Each test writes a 40x40 PNG named after the one artist or album the server should know.
 * It then checks where the art ended up: in MusicDatabase and a cache file for artists, and in
 * MediaStore's albums table and a cache file for albums.
 */
package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.welvirel.stubs.LastFmServer;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.library.TimeFormatter;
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
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ArtistArtServiceTest {

    /**
     * Gives each test a fresh folder, which JUnit deletes afterwards. The server serves its images
     * from it.
     */
    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    /** Taps the settings entry and runs the download service it starts against the stand-in server. */
    private void downloadFromTheSettings(TestLibrary library, String key, Class<? extends Service> kind)
            throws Exception {
        LastFmServer server = new LastFmServer(images.getRoot());
        try {
            // commit writes the base URL synchronously, so the service reads the server's address.
            PreferenceManager.getDefaultSharedPreferences(library.context).edit()
                    .putString(ApiClient.BASE_URL_KEY, server.getBaseUrl()).commit();

            SettingsAlbumArtFragment settings = Robolectric.setupActivity(SettingsAlbumArtFragment.class);
            android.preference.Preference entry = settings.findPreference(key);
            // Invokes the entry's click listener directly. The assertion then checks that it
            // started the expected service class.
            entry.getOnPreferenceClickListener().onPreferenceClick(entry);
            Intent started = shadowOf(settings).getNextStartedService();
            assertEquals(kind.getName(), started.getComponent().getClassName());

            Service service = Robolectric.buildService(kind, started).create().startCommand(0, 1).get();
            // Polls up to 400 times, sleeping 25 ms and draining the looper each time, which is
            // about 10 s. The loop ends as soon as the service stops itself.
            for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            // Stops the server in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    @Test
    public void downloadFromTheSettingsSavesTheArtOfTheArtistTheServerKnowsAndNoneForTheOther() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        // Builds the library first, so MusicDatabase holds artists to fetch art for.
        MediaLibrary.buildLibrary(library.context, new ProgressListener() {
            @Override
            public void onProgressChanged(int progress) {
            }

            @Override
            public void onMaxChanged(int max) {
            }
        });
        // The file name matches artist "Ann", so the server knows Ann and not Bob.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", images.newFile("Ann.png"));
        downloadFromTheSettings(library, "preference_key_artist_art", ArtistArtService.class);

        HashMap<String, String> art = new HashMap<>();
        for (Artist artist : MusicDatabase.getInstance(library.context).getArtists()) {
            art.put(artist.name, artist.imageUri);
        }
        File thumbnails = new File(library.context.getCacheDir(), "artistThumbnails");
        assertEquals("file://" + new File(thumbnails, "100").getPath(), art.get("Ann"));
        assertTrue(new File(thumbnails, "100").length() > 0);
        // Bob is unknown to the server: no art, and no empty file taken for his art next time.
        assertNull(art.get("Bob"));
        // Bob has neither a saved file nor a uri.
        assertFalse(new File(thumbnails, "200").exists());
    }

    @Test
    public void albumArtDownloadStoresTheArtOfTheAlbumTheServerKnowsAndTheAlbumOpensIt() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        // The album test reads albums from the resolver and does not build the library.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", images.newFile("Stones.png"));
        downloadFromTheSettings(library, "preference_key_download_album_art", AlbumsArtDownloadService.class);

        File stones = new File(new File(library.context.getCacheDir(), "albumThumbnails"), "10");
        HashMap<String, String> art = new HashMap<>();
        // Collects each album's name and its album_art column from MediaStore's albums table.
        try (Cursor albums = library.resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{"album", "album_art"}, null, null, null)) {
            while (albums.moveToNext()) {
                art.put(albums.getString(0), albums.getString(1));
            }
        }
        assertEquals(stones.getPath(), art.get("Stones"));
        assertNull(art.get("Blue"));
        // the ALBUMS tab loads the album's art uri: it opens the saved image
        try (InputStream in = library.resolver.openInputStream(TimeFormatter.getAlbumArtUri(10))) {
            assertEquals(stones.length(), in.readAllBytes().length);
        }
        assertTrue(stones.length() > 0);
    }
}
