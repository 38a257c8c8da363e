package com.welvirel.tl.ss.music.edge.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.songCutter.TestAudio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The edge panel as a test drives it: the handle settings the settings tab writes first, songs
 * made as WAV files, the services started the way the system would. */
public class EdgePanel {

    public final Common app = (Common) RuntimeEnvironment.getApplication();

    public EdgePanel() {
        // Written before any service starts, so startPanel puts the handle on the right at y 120,
        // which MainServiceTest checks as edgeParams.y.
        SettingsStore.putString(app, "SET_EDGE_DIRECTION", "right");
        SettingsStore.putInt(app, "SET_EDGE_HEIGHT", 100);
        SettingsStore.putInt(app, "SET_EDGE_WIDTH", 14);
        SettingsStore.putInt(app, "SET_EDGE_POS", 120);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds. idle only moves the fake clock, and the real 10 ms sleep gives
        // background threads time to finish; about 2 s of wall time before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(10);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checked again so a timeout fails here, not later in the caller.
        assertTrue(condition.getAsBoolean());
    }

    private ServiceController<MainService> panel;

    public ServiceController<MainService> startPanel() {
        // Flags 0, start id 1. idle(0) then runs what onStartCommand posted to the main looper.
        panel = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        idle(0);
        return panel;
    }

    /** Stops the panel: its windows are removed (the views are kept in static fields). */
    public void stop() {
        if (panel != null) {
            // panel is set by startPanel or by deliver; a test that used neither has nothing to
            // destroy.
            panel.destroy();
        }
    }

    public List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    public static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0, so every gesture takes no time at all.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool, so nothing may keep it after dispatch.
        event.recycle();
    }

    public static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** A horizontal swipe across the handle. */
    public static void swipe(View handle) {
        touch(handle, MotionEvent.ACTION_DOWN, 10, 50);
        // From x 10 to -300 is 310 px to the left while y moves only 2, so the gesture counts as
        // horizontal.
        touch(handle, MotionEvent.ACTION_UP, -300, 52);
    }

    /** Songs 1..n as WAV files (the player is told they last a minute), playing from the first. */
    public MusicService play(int n) throws Exception {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            File file = TestAudio.wav(new File(app.getCacheDir(), "song" + i + ".wav"), 8000, 2);
            // ShadowMediaPlayer needs media info for each data source: 60000 ms long, prepared
            // with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The duration matches the 60000 ms the player is told, and song 1 has id 1, the id
            // tests mark as a favourite.
            songs.add(new Song(i, "Song " + i, "Album", 1, "Artist " + i, 1, file.getPath(), i, 60000));
        }
        // playFrom only queues a start request for MusicService, and startMusicService hands it
        // over.
        app.getPlaybackHandler().playFrom(songs, 0);
        startMusicService();
        return app.getMusicService();
    }

    /** Gives the start request for MusicService that is next in line to the service. */
    public void startMusicService() {
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        idle(0);
    }

    /** Delivers the pending start requests to MusicService and MainService as the system would. */
    public void deliver() {
        Intent started;
        // Loops until the queue is empty, so requests queued while one is handled are delivered
        // too.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(MusicService.class.getName())) {
                // MusicService requests go to the instance play started, so its current song and
                // playback state carry on.
                app.getMusicService().onStartCommand(started, 0, 1);
            } else if (started.getComponent().getClassName().equals(MainService.class.getName())) {
                if (panel == null) {
                    // Created without a start when startPanel was not called, so the delivered
                    // intent is its first start.
                    panel = Robolectric.buildService(MainService.class).create();
                }
                // Start id 2 keeps these starts apart from startPanel's id 1. Requests for other
                // services leave the queue undelivered.
                panel.withIntent(started).startCommand(0, 2);
            }
        }
        idle(0);
    }
}
