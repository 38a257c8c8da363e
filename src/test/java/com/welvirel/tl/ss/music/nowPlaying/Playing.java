/*
 * Helpers for the now-playing tests. They build n songs whose files ShadowMediaPlayer knows as 10
 * s long, start playback the way the app does, and advance the main looper. play relies on the
 * playback handler having asked for a service start, then builds MusicService from that recorded
 * intent as the system would.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;

/** Test support: songs the player knows (10 s each) and the service playing them. */
public class Playing {

    /**
     * Song length in milliseconds. It is used both for the player's media info and for the Song's
     * duration.
     */
    public static final int LENGTH = 10000;

    public static ArrayList<Song> songs(int n) {
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            String path = "/music/now" + i + ".mp3";
            // Registers the path with ShadowMediaPlayer with a duration of LENGTH and a
            // preparation delay of 0, so the player can open it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            // Song i uses i for every numeric field. For example, song 2 is "Song 2" on "Album 2"
            // at "/music/now2.mp3".
            list.add(new Song(i, "Song " + i, "Album " + i, i, "Artist " + i, i, path, i, LENGTH));
        }
        return list;
    }

    /** Plays songs 1..n from index from, as the app does: the handler starts the service. */
    public static MusicService play(int n, int from) {
        Common app = (Common) RuntimeEnvironment.getApplication();
        app.getPlaybackHandler().playFrom(songs(n), from);
        // Pops the start request the handler recorded. play assumes the handler made one.
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from that intent, creates it, and delivers one start command with
        // flags 0 and start id 1.
        MusicService service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1).get();
        // Runs the work the start posted, so the song is already playing when the service is
        // returned.
        idle(0);
        return service;
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due. idle(0) runs only
     * the tasks due now.
     */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
