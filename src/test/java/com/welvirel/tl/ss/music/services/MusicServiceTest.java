/*
 * Tests MusicService playback. Each test starts playback through the app's playback handler,
 * builds the service from the recorded start intent as the system would, and advances the main
 * looper's clock to play through 10 s songs. It covers next and previous, the play/pause toggle,
 * seeking, the end of the queue with and without repeat-all, counted repeat-one, shuffle, A-B
 * repeat, an empty queue, and restoring the queue and position after the service is destroyed.
 * Modes are chosen by writing Preferences directly before or during playback.
 */
package com.welvirel.tl.ss.music.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Song length in milliseconds, used for both the media info and the Song's duration.
     */
    static final int LENGTH = 10000;
    private Common app;

    /** Songs 1..n, each a 10 s file the player is told of. */
    static ArrayList<Song> songs(int n) {
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String path = "/music/song" + i + ".mp3";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            // Every song shares the album and artist fields. Only the id, title, path and track
            // number vary with i.
            list.add(new Song(i, "Song " + i, "Album", 1, "Artist", 1, path, i, LENGTH));
        }
        return list;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due. idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What the system does with the startService the handler asked for. */
    static ServiceController<MusicService> startRequested(Common app) {
        // Pops the handler's recorded start request and checks that it targets MusicService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        ServiceController<MusicService> controller =
                Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        idle(0);
        return controller;
    }

    static String title(MusicService service) {
        return service.getCurrentSong().title;
    }

    @Before
    public void setUp() {
        app = (Common) RuntimeEnvironment.getApplication();
    }

    private MusicService playing(int n, int from) {
        app.getPlaybackHandler().playFrom(songs(n), from);
        return startRequested(app).get();
    }

    @Test
    public void playListFromTheHandlerStartsTheServiceAndPlaysTheChosenSong() {
        MusicService service = playing(3, 1);

        // The app reports ready once the service has started.
        assertTrue(app.isReady());
        assertEquals("Song 2", title(service));
        assertTrue(service.isPlaying());
        boolean told = false;
        // Any one UPDATE_NOW_PLAYING_UI broadcast with the JUST_UPDATE_UI extra is enough to pass.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            told |= MusicService.UPDATE_NOW_PLAYING_UI.equals(i.getAction()) && i.hasExtra("JUST_UPDATE_UI");
        }
        assertTrue(told);
        // The service put itself in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        service.next();
        idle(0);
        assertEquals("Song 3", title(service));
        service.playPrevious();
        idle(0);
        assertEquals("Song 2", title(service));

        // The handler's play toggles. The first call pauses the playing song, and the second
        // resumes it.
        app.getPlaybackHandler().play();
        assertFalse(service.isPlaying());
        app.getPlaybackHandler().play();
        assertTrue(service.isPlaying());

        // idle(0) lets the seek complete before the position is read.
        service.getMediaPlayer().seekTo(6000);
        idle(0);
        assertEquals(6000, service.getMediaPlayer().getCurrentPosition());
    }

    @Test
    public void endOfQueueStopsWithoutRepeatAndWrapsWithRepeatAll() {
        MusicService service = playing(2, 1);
        // Song 2 is last in a queue of two. Once its 10 s run out, with no repeat, playback stops
        // and stays on Song 2.
        idle(LENGTH + 100);
        assertFalse(service.isPlaying());
        assertEquals("Song 2", title(service));

        // Repeat mode 1 wraps the queue. After Song 2 ends again, Song 1 plays.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        service.play();
        idle(LENGTH + 100);
        assertEquals("Song 1", title(service));
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneReplaysTheSongUntilItsCountIsUsed() {
        // Song 1 has a count of 1. Its first end replays it, so it is still Song 1 and playing.
        // Its second end moves on to Song 2 and resets REPEAT_MODE to 0.
        MusicService service = playing(2, 0);
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
        Preferences.getInstance().putInt(PrefKey.REPEAT_COUNT, 1);
        Preferences.getInstance().putBoolean(PrefKey.NEED_COUNT, true);

        idle(LENGTH + 100);
        assertEquals("Song 1", title(service));
        assertTrue(service.isPlaying());
        idle(LENGTH + 100);
        assertEquals("Song 2", title(service));
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void shuffleGoesThroughTheWholeQueueBeforeAnySongAgain() {
        // Shuffle is on before the first playback starts.
        Preferences.getInstance().putInt(PrefKey.SHUFFLE_MODE, 1);
        MusicService service = playing(6, 0);
        // playFrom on a ready service shuffles after playAt: the chosen song stays first
        app.getPlaybackHandler().playFrom(songs(6), 2);
        idle(0);
        assertEquals("Song 3", title(service));

        HashSet<String> heard = new HashSet<>();
        heard.add(title(service));
        // Each of the five next calls must bring a title not heard before. With six songs, that
        // covers the whole queue.
        for (int i = 0; i < 5; i++) {
            service.next();
            idle(0);
            assertTrue(heard.add(title(service)));
        }
        // Turning shuffle off resets the preference to 0 and puts the queue back in order, "Song
        // 1" to "Song 6".
        service.disableShuffle();
        assertEquals(0, Preferences.getInstance().getInt(PrefKey.SHUFFLE_MODE, -1));
        for (int i = 0; i < 6; i++) {
            assertEquals("Song " + (i + 1), service.getQueue().get(i).title);
        }
    }

    @Test
    public void abRepeatLoopsBetweenItsPoints() {
        MusicService service = playing(1, 0);
        // Mode 3 with a range of 2000 to 4000 ms seeks to the range start at once.
        Preferences.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        service.setRepeatRange(2000, 4000);
        idle(0);
        assertEquals(2000, service.getMediaPlayer().getCurrentPosition());

        // Without the loop, the position would be 4500 ms after 2500 ms. It must instead lie in
        // [2000, 4200), which allows 200 ms past the end point.
        idle(2500);
        int position = service.getMediaPlayer().getCurrentPosition();
        assertTrue("at " + position, position >= 2000 && position < 4200);
        assertTrue(service.isPlaying());
    }

    @Test
    public void emptyQueueDoesNothing() {
        // Even with nothing queued, playCurrent still asks for a service start. Every call after
        // that must do nothing.
        app.getPlaybackHandler().playCurrent();
        MusicService service = startRequested(app).get();
        service.next();
        service.playPrevious();
        service.play();
        service.shuffle();
        idle(0);
        assertNull(service.getCurrentSong());
        assertFalse(service.isPlaying());
    }

    @Test
    public void queueAndPositionAreRestoredAfterAStop() {
        app.getPlaybackHandler().playFrom(songs(3), 2);
        ServiceController<MusicService> first = startRequested(app);
        // Plays 3000 ms of Song 3, then pauses and destroys the service.
        idle(3000);
        first.get().pause();
        first.destroy();
        assertFalse(app.isReady());

        // started by an action, not by the handler: the old command is not replayed
        MusicService again = Robolectric.buildService(MusicService.class,
                new Intent(app, MusicService.class).setAction("ACTION_REPEAT")).create().startCommand(0, 1).get();
        idle(0);
        // The queue of three and the current song, Song 3, come back paused.
        assertEquals(3, again.getQueue().size());
        assertEquals("Song 3", title(again));
        assertFalse(again.isPlaying());
        app.getPlaybackHandler().play();
        assertTrue(again.isPlaying());
        int position = again.getMediaPlayer().getCurrentPosition();
        // Playback resumes at the saved position, within 100 ms of 3000 ms.
        assertTrue("at " + position, position >= 3000 && position < 3100);
    }
}
