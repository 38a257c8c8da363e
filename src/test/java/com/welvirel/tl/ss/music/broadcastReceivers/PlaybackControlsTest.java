/*
 * Starts three ten-second songs in setUp and builds MusicService from its start request. The tests
 * then reach the service the ways the system would: the foreground notification's action intents,
 * a widget row's broadcast, media-button broadcasts sent to HeadsetNotificationBroadcast, and
 * headset-plug broadcasts. Because the receiver compares the times of presses, the tests move the
 * looper clock forward by set amounts between presses to make them count as single or double.
 */
package com.welvirel.tl.ss.music.broadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsTest {

    private Common app;
    private MusicService service;

    @Before
    public void setUp() {
        app = (Common) RuntimeEnvironment.getApplication();
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            String path = "/music/c" + i + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
            songs.add(new Song(i, "Song " + i, "Album", 1, "Artist", 1, path, i, 10000));
        }
        app.getPlaybackHandler().playFrom(songs, 0);
        service = Robolectric.buildService(MusicService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Running the looper lets the playback start posted during the service's start command
        // happen before any test reads its state.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode) {
        // Setting the class sends the media button to this receiver alone; only a key-down event
        // is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, HeadsetNotificationBroadcast.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }

    @Test
    public void notificationNextActionPlaysTheNextSong() throws Exception {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification has four actions; the test uses index 2 as next and index 3 as stop.
        assertEquals(4, notification.actions.length);
        notification.actions[2].actionIntent.send();
        idle();
        assertEquals("Song 2", service.getCurrentSong().title);

        // a widget queue row: the STOP template filled in with INDEX plays that row
        app.sendBroadcast(new Intent(MusicService.ACTION + "STOP").putExtra("INDEX", 2));
        idle();
        assertEquals("Song 3", service.getCurrentSong().title);
        assertTrue(service.isPlaying());

        notification.actions[3].actionIntent.send();
        idle();
        // The stop action ends the service through stopSelf rather than by a call from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonsReachTheServiceAndADoublePressSkips() {
        // One second of clock before the first press keeps it from pairing with the presses made
        // in setUp's time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        // A second gap makes this play a single press.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        // This press comes at once with no clock moved, so it pairs with the last one and is taken
        // as a double press, which skips to the next song.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("Song 2", service.getCurrentSong().title);
    }

    @Test
    public void theHeadsetButtonPausesWhatPlays() {
        // past the other cases' presses, whose time the receiver keeps
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetPausesAndPluggingResumes() {
        // A state of 0 means unplugged, and 1 means plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(service.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(service.isPlaying());
    }
}
