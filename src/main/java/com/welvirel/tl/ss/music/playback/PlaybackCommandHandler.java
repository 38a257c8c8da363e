/*
 * Turns playback requests into calls on the MusicService held by the Common application. Every
 * action except pause and release first records a command code. If the app reports the service
 * ready, the action calls the service at once; otherwise it starts the service and leaves the
 * code, plus any song list or start position, in fields. onServiceConnected registers this handler
 * as the service's playback listener, runs the stored code through its switch and resets it to 0.
 * Several actions also read or write Preferences such as shuffle mode, saved song position and
 * seek value.
 */
package com.welvirel.tl.ss.music.playback;

import android.content.Context;
import android.content.Intent;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.services.MusicService;

import java.util.ArrayList;

public class PlaybackCommandHandler implements MusicService.PlaybackListener {

    /**
     * The codes only tag the deferred command; switch labels must be distinct, and 0 matches none,
     * so after a reset a connection runs nothing.
     */
    private static final int SKIP_NEXT = 234;
    private static final int PLAY_ALL = 230;
    private static final int PLAY = 236;
    private static final int PLAY_FROM = 231;
    private static final int RE_START = 238;
    private static final int PAUSE = 237;
    private static final int STOP = 235;
    private static final int LAUNCH_EQUALIZER = 225;
    private static final int ADD_SONG_TO_QUEUE = 226;
    private static final int PLAY_NEXT = 227;
    private static final int PLAY_SHUFFLED = 229;
    private static final int GOTO_NOW_PLAYING_PANEL = 232;
    private static final int PLAY_NEXT_LIST = 233;
    private static final int PLAY_ALL_SHUFFLED = 931;
    private static final int SKIP_PREVIOUS = 239;

    // Command to run once the music service has connected
    private int command = 0;
    private Context context;
    private Common app;
    /**
     * Holds the last list passed to playFrom, playShuffled, shuffle or addToQueue, kept by
     * reference; each such call replaces it.
     */
    private ArrayList<Song> queue;
    private Song currentSong;
    private int startPosition;

    public PlaybackCommandHandler(Context context) {
        this.context = context;
        // The application context must be the Common instance, otherwise this cast throws
        // ClassCastException.
        this.app = (Common) this.context.getApplicationContext();
    }

    private void startPlaybackService() {
        Intent intent = new Intent(context, MusicService.class);
        context.startService(intent);
    }

    /**
     * When ready, play() resumes. Otherwise, on connection, the seek value is zeroed and the saved
     * CURRENT_SONG_POSITION plays, 0 when unset.
     */
    public void playCurrent() {
        command = PLAY_ALL;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().play();
        }
    }

    @Override
    public void onServiceConnected(MusicService service) {
        this.app = (Common) this.context.getApplicationContext();
        // The listener is registered before the switch, so it is in place for whatever command
        // runs.
        this.app.getMusicService().setPlaybackListener(this);
        // An exception from a command is printed and swallowed, and the reset below still runs, so
        // a failed command is not retried on a later connection.
        try {
            switch (command) {
                case LAUNCH_EQUALIZER: {
                    context.startActivity(new Intent(context, EqualizerActivity.class));
                    break;
                }
                case ADD_SONG_TO_QUEUE: {
                    app.getMusicService().addToQueue(currentSong);
                    break;
                }
                case PLAY_NEXT: {
                    app.getMusicService().playNext(currentSong);
                    break;
                }
                case ADD_TO_QUEUE: {
                    app.getMusicService().addToQueue(queue);
                    break;
                }
                case PLAY_SHUFFLED: {
                    // Shuffle mode 1 is saved before shuffling here, while the ready path in
                    // shuffle() saves it after playback starts.
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    // Order matters: shuffle acts on the queue just set, and playAt(0) comes last
                    // so it plays whichever song the shuffle left first.
                    app.getMusicService().setQueue(queue);
                    app.getMusicService().shuffle();
                    app.getMusicService().playAt(0);
                    break;
                }
                case PLAY_ALL: {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                    app.getMusicService().playAt(Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
                    break;
                }
                case PLAY_FROM: {
                    // before playing from a specific positon
                    // first add the list of queue to playing list
                    app.getMusicService().setQueue(queue);
                    // then start playback at the chosen position
                    app.getMusicService().playAt(startPosition);
                    break;
                }
                case GOTO_NOW_PLAYING_PANEL: {
                    // check if there is something in the currently playing queue
                    if (app.getMusicService().getQueue().size() > 0) {
                        Intent intent = new Intent(context, NowPlayingActivity.class);
                        // Android requires this flag to start an activity from a context that is
                        // not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                }
                case PLAY_NEXT_LIST: {
                    app.getMusicService().playNext(queue);
                    break;
                }
                case SKIP_NEXT:
                    app.getMusicService().next();
                    break;
                case SKIP_PREVIOUS:
                    app.getMusicService().playPrevious();
                    break;
                case STOP: {
                    app.getMusicService().stop();
                    break;
                }
                case PLAY:
                    app.getMusicService().play();
                    break;
                case PAUSE:
                    app.getMusicService().play();
                    break;
                // Unlike PLAY_ALL, this leaves the saved seek value as it is.
                case RE_START: {
                    app.getMusicService().playAt(Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0));
                    break;
                }
                // Same steps as PLAY_SHUFFLED, but the shuffle-mode preference is left unchanged.
                case PLAY_ALL_SHUFFLED: {
                    app.getMusicService().setQueue(queue);
                    app.getMusicService().shuffle();
                    app.getMusicService().playAt(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Run once: a later start of the service by an action (widget, edge panel, repeat) must
        // not replay it.
        command = 0;
    }

    /**
     * Example: playFrom(list, 3) with the service down stores list and 3 and starts the service;
     * on connection the queue is set and index 3 plays. The shuffle check below runs only when the
     * service is already ready.
     */
    public void playFrom(ArrayList<Song> listOfSongs, int fromPosition) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        queue = listOfSongs;
        startPosition = fromPosition;

        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        command = PLAY_FROM;

        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().setQueue(queue);
            app.getMusicService().playAt(startPosition);

            // With shuffle mode 1, the queue is shuffled after playAt has already started the
            // chosen position.
            int shuffle = Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
            if (shuffle == 1) {
                app.getMusicService().shuffle();
            }
        }
    }

    /**
     * Unlike shuffle(), this never writes SHUFFLE_MODE.
     */
    public void playShuffled(ArrayList<Song> listOfSongs) {
        Preferences.getInstance().putBoolean(Preferences.PrefKey.NEED_COUNT, false);
        queue = listOfSongs;

        Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        command = PLAY_ALL_SHUFFLED;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().setQueue(queue);
            app.getMusicService().shuffle();
            app.getMusicService().playAt(0);
        }
    }

    /**
     * When ready, this toggles between playing and paused. Otherwise play() is called once the
     * service connects.
     */
    public void play() {
        command = PLAY;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().togglePlayPause();
        }
    }

    public void skipNext() {
        command = SKIP_NEXT;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().next();
        }
    }

    public void skipPrevious() {
        command = SKIP_PREVIOUS;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().playPrevious();
        }
    }

    /**
     * Pauses a running service; with no service nothing plays, so there is nothing to do.
     */
    public void pause() {
        if (app.isReady()) {
            app.getMusicService().pause();
        }
    }

    /**
     * When ready, this only calls play(). Otherwise, on connection, the saved
     * CURRENT_SONG_POSITION plays, 0 when unset.
     */
    public void restart() {
        command = RE_START;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().play();
        }
    }

    public void shuffle(ArrayList<Song> listOfSongs) {
        command = PLAY_SHUFFLED;
        queue = listOfSongs;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().setQueue(queue);
            app.getMusicService().shuffle();
            app.getMusicService().playAt(0);

            // Saving mode 1 here makes a later playFrom on a ready service shuffle its new queue.
            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
        }
    }

    /**
     * With no service running, the service is started only so that stop() can run once it
     * connects.
     */
    public void stop() {
        command = STOP;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().stop();
        }
    }

    public void addToQueue(ArrayList<Song> listOfSongs) {
        queue = listOfSongs;
        command = ADD_TO_QUEUE;
        if (!app.isReady()) {
            startPlaybackService();
        } else {
            app.getMusicService().addToQueue(queue);
        }
    }

    /**
     * This is a compile-time constant, so the switch above can use it as a case label although it
     * is declared here.
     */
    private static final int ADD_TO_QUEUE = 228;

    /**
     * Only a ready service is released; any exception is printed and swallowed, so callers never
     * see a failure.
     */
    public void release() {
        try {
            if (app.isReady()) {
                app.getMusicService().release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
