/*
 * Keeps the queue as a list plus an index and drives one MediaPlayer through load, which resets
 * the player and prepares the chosen song asynchronously. onPrepared then seeks, starts and
 * announces the song as the flags set by load ask, and onCompletion picks what follows from
 * REPEAT_MODE. Each change goes through sendUpdate, which broadcasts to the screens, refreshes the
 * widget and rebuilds the notification; the notification also moves the service in and out of the
 * foreground. The queue goes to MusicDatabase and the index and seek to Preferences as they change
 * and again in onDestroy, and A-B looping is a main-thread Runnable polling every 100 ms.
 */
package com.welvirel.tl.ss.music.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.appWidget.QueueWidgetProvider;
import com.welvirel.tl.ss.music.broadcastReceivers.HeadsetNotificationBroadcast;
import com.welvirel.tl.ss.music.broadcastReceivers.HeadsetPlugReceiver;
import com.welvirel.tl.ss.music.broadcastReceivers.NotificationBroadcastReceiver;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.Preferences.PrefKey;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds the play queue and plays it with one MediaPlayer. Joins the app when created
 * (Common.setMusicService/setReady, then PlaybackCommandHandler.onServiceConnected replays the
 * stored command), keeps the queue and position in MusicDatabase and Preferences, and tells the
 * screens, the widget and the notification of every change.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface PlaybackListener {
        void onServiceConnected(MusicService service);
    }

    public static final String ACTION = "com.welvirel.tl.audioplayer.edgemusic.action.";
    public static final String UPDATE_NOW_PLAYING_UI = ACTION + "UPDATE_NOW_PLAYING_UI";
    /** Extras of UPDATE_NOW_PLAYING_UI: a new song started, play/pause only, repeat/shuffle. */
    public static final String EXTRA_NEW_SONG = "JUST_UPDATE_UI";
    public static final String EXTRA_PLAY_PAUSE = ACTION + "PLAY_PAUSE";
    public static final String EXTRA_MODES = "UP_DATE_NOWACTIVITY_UI";
    private static final String TAG = "MusicService";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 57;
    private static final int AB_CHECK_MS = 100;

    private final ArrayList<Song> queue = new ArrayList<>();
    /** Queue order before the last shuffle, for disableShuffle. */
    private ArrayList<Song> unshuffled;
    /**
     * getCurrentSong range-checks this, so an index outside the queue reads as no current song.
     */
    private int queuePosition;
    private MediaPlayer player;
    /** The song handed to the player by the last load. */
    private Song loadedSong;
    /**
     * True from onPrepared until the next load, an error or onDestroy; while it is false this
     * class does not ask the player for its position or playing state.
     */
    private boolean prepared;
    /**
     * These three are set by load and read in onPrepared: whether to start, whether the start
     * counts as a new song (play count, recently played, EXTRA_NEW_SONG), and where to seek first.
     */
    private boolean playWhenPrepared;
    private boolean newSongWhenPrepared;
    private int seekWhenPrepared;
    /**
     * Set only when a headset unplug paused playback; startPlayer clears it, so plugging back in
     * resumes only if nothing else resumed first.
     */
    private boolean pausedByUnplug;
    private int repeatPointA;
    private int repeatPointB;
    /**
     * Repeats used so far under NEED_COUNT; reset whenever a new range is set or a repeat action
     * arrives.
     */
    private int repeatsDone;
    private PlaybackListener playbackListener;
    private Common app;
    private Preferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
    private final NotificationBroadcastReceiver controlReceiver = new NotificationBroadcastReceiver();

    /**
     * Reposts itself every 100 ms while REPEAT_MODE is 3 and B lies after A, even while paused,
     * and stops as soon as either fails. Example: with A=10000 and B=15000, a check at 15050 ms
     * seeks back to 10000. When repeatAllowed refuses, it returns without reposting, so the song
     * plays on past B.
     */
    private final Runnable abRepeatCheck = new Runnable() {
        @Override
        public void run() {
            if (prefs.getInt(PrefKey.REPEAT_MODE, 0) != 3 || repeatPointB <= repeatPointA) {
                return;
            }
            if (isPlaying() && player.getCurrentPosition() >= repeatPointB) {
                if (!repeatAllowed()) {
                    return;
                }
                player.seekTo(repeatPointA);
            }
            handler.postDelayed(this, AB_CHECK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Common) getApplication();
        prefs = Preferences.getInstance();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        EqualizerActivity.getEqualizer(this, player.getAudioSessionId());

        registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // The widget's and the notification's buttons send these as implicit broadcasts, which
        // reach only a receiver registered at run time on API 26 and later.
        IntentFilter controls = new IntentFilter();
        for (String action : new String[]{"NEXT", "PAUSE", "PREVIOUS", "STOP"}) {
            controls.addAction(ACTION + action);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, controls, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, controls);
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(
                new ComponentName(this, HeadsetNotificationBroadcast.class));

        // Restore the saved queue, loaded at the saved position and seek, not playing.
        queue.addAll(MusicDatabase.getInstance(this).getQueue());
        // A saved index outside the restored queue, including any index when the queue is empty,
        // falls back to 0 with nothing loaded, so a later play() loads the first song.
        queuePosition = prefs.getInt(PrefKey.CURRENT_SONG_POSITION, 0);
        if (queuePosition >= 0 && queuePosition < queue.size()) {
            // start is false, so onPrepared only seeks to the saved position and sends an update
            // without extras.
            load(queuePosition, prefs.getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0), false);
        } else {
            queuePosition = 0;
        }

        // Done after the queue is restored, so the replayed command acts on the saved queue.
        app.setMusicService(this);
        app.setReady(true);
        app.getPlaybackHandler().onServiceConnected(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION + "NEXT":
                    next();
                    break;
                case ACTION + "PREVIOUS":
                    playPrevious();
                    break;
                case ACTION + "PAUSE":
                    togglePlayPause();
                    break;
                case "ACTION_SHUFF":
                    shuffle();
                    break;
                case "ACTION_SHUFF_OFF":
                    disableShuffle();
                    break;
                // Both repeat actions reset the NEED_COUNT counter and restart the A-B check,
                // which ends on its own unless REPEAT_MODE is 3.
                case "ACTION_REPEAT":
                case "TURNOFF_LOOP":
                    repeatsDone = 0;
                    handler.removeCallbacks(abRepeatCheck);
                    handler.post(abRepeatCheck);
                    sendUpdate(EXTRA_MODES);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so the A-B check cannot reach the player after release;
        // saveState runs before release because it reads the player's position.
        handler.removeCallbacksAndMessages(null);
        saveState();
        unregisterReceiver(headsetPlugReceiver);
        unregisterReceiver(controlReceiver);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(
                new ComponentName(this, HeadsetNotificationBroadcast.class));
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        player.release();
        // Cleared after release so isPlaying and saveState no longer query the released player.
        prepared = false;
        app.setReady(false);
        app.setMusicService(null);
        // Sent with EXTRA_PLAY_PAUSE so open screens show playback as stopped.
        sendBroadcast(new Intent(UPDATE_NOW_PLAYING_UI).putExtra(EXTRA_PLAY_PAUSE, true));
        super.onDestroy();
    }

    // ---- queue ----

    public ArrayList<Song> getQueue() {
        // Returns the live list itself; changes made through it are neither saved nor broadcast.
        return queue;
    }

    /**
     * Replaces the queue and sets the index to 0 without loading or announcing anything; the
     * shuffle snapshot is dropped because it described the old queue.
     */
    public void setQueue(ArrayList<Song> songs) {
        queue.clear();
        queue.addAll(songs);
        unshuffled = null;
        queuePosition = 0;
        MusicDatabase.getInstance(this).saveQueue(queue);
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(int position) {
        // Only moves the index and stores it; the player keeps whatever it had loaded.
        queuePosition = position;
        prefs.putInt(PrefKey.CURRENT_SONG_POSITION, position);
    }

    /** The song at the queue position, or null when the queue is empty. */
    public Song getCurrentSong() {
        return queuePosition >= 0 && queuePosition < queue.size() ? queue.get(queuePosition) : null;
    }

    public void addToQueue(Song song) {
        queue.add(song);
        queueChanged();
    }

    public void addToQueue(ArrayList<Song> songs) {
        queue.addAll(songs);
        queueChanged();
    }

    /** Puts the songs right after the current one. */
    public void playNext(Song song) {
        // Math.min keeps the insert point inside the list: with 3 songs at position 2 the song
        // goes to index 3, the end; with an empty queue it goes to 0.
        queue.add(Math.min(queuePosition + 1, queue.size()), song);
        queueChanged();
    }

    public void playNext(ArrayList<Song> songs) {
        queue.addAll(Math.min(queuePosition + 1, queue.size()), songs);
        queueChanged();
    }

    private void queueChanged() {
        MusicDatabase.getInstance(this).saveQueue(queue);
        sendUpdate(null);
    }

    /**
     * Shuffles the queue. A song already loaded from this queue stays first and keeps playing;
     * the rest follow in random order, so none plays twice before the queue is done.
     */
    public void shuffle() {
        if (queue.isEmpty()) {
            return;
        }
        unshuffled = new ArrayList<>(queue);
        Song current = getCurrentSong();
        Collections.shuffle(queue);
        // Compared by reference, so the current song is pinned only if it is the one load handed
        // the player. Before any load, as right after setQueue, nothing is pinned and position 0
        // holds a random song.
        if (current != null && current == loadedSong) {
            queue.remove(current);
            queue.add(0, current);
        }
        queuePosition = 0;
        prefs.putInt(PrefKey.CURRENT_SONG_POSITION, 0);
        prefs.putInt(PrefKey.SHUFFLE_MODE, 1);
        MusicDatabase.getInstance(this).saveQueue(queue);
        sendUpdate(EXTRA_MODES);
    }

    /** Puts the queue back in its order before shuffle(); songs added since go last. */
    public void disableShuffle() {
        if (unshuffled != null) {
            final ArrayList<Song> order = unshuffled;
            Song current = getCurrentSong();
            // Each song ranks by its index in the snapshot, and songs absent from it rank
            // Integer.MAX_VALUE; Collections.sort is stable, so those keep their present order at
            // the end. Example: snapshot [a,b,c] and queue [c,a,d,b] give [a,b,c,d].
            Collections.sort(queue, (x, y) -> Integer.compare(rank(order, x), rank(order, y)));
            // The index follows the current song to its new place, or becomes 0 if the song is no
            // longer in the queue.
            queuePosition = Math.max(queue.indexOf(current), 0);
            prefs.putInt(PrefKey.CURRENT_SONG_POSITION, queuePosition);
            MusicDatabase.getInstance(this).saveQueue(queue);
            unshuffled = null;
        }
        // Runs even without a snapshot, as after a restart, so the mode flag is cleared either
        // way.
        prefs.putInt(PrefKey.SHUFFLE_MODE, 0);
        sendUpdate(EXTRA_MODES);
    }

    private static int rank(ArrayList<Song> order, Song song) {
        int i = order.indexOf(song);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    // ---- playback ----

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        // The prepared flag guards the call, so during preparation or after an error this reports
        // false without touching the player.
        return prepared && player.isPlaying();
    }

    /**
     * Plays the queue item at index. The current item starts at the saved seek
     * (SONG_CURRENT_SEEK_DURATION, which callers reset to play from the start); any other from 0.
     */
    public void playAt(int index) {
        if (index < 0 || index >= queue.size()) {
            return;
        }
        // Example: paused at 30000 ms on index 4, playAt(4) resumes at 30000 while playAt(5)
        // starts at 0. startPlayer zeroes the saved value, so it holds only after a pause.
        int seek = index == queuePosition ? prefs.getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0) : 0;
        load(index, seek, true);
    }

    /** Starts or resumes the current song. */
    public void play() {
        // A prepared player resumes at once; a load still preparing the current song is told to
        // start when ready; otherwise the current index is loaded and started.
        if (prepared) {
            startPlayer();
            sendUpdate(EXTRA_PLAY_PAUSE);
        } else if (loadedSong != null && loadedSong == getCurrentSong()) {
            // still preparing
            playWhenPrepared = true;
        } else {
            playAt(queuePosition);
        }
    }

    public void pause() {
        // Cleared even when not playing, so a prepare still under way will not start playback.
        playWhenPrepared = false;
        if (isPlaying()) {
            player.pause();
            // Stores the pause point, so playAt on this index, and the restore in onCreate,
            // continue from there.
            prefs.putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, player.getCurrentPosition());
            sendUpdate(EXTRA_PLAY_PAUSE);
        }
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    /** Pauses and goes back to the start of the current song. */
    public void stop() {
        pause();
        if (prepared) {
            player.seekTo(0);
        }
    }

    /** Frees the player by ending the service. */
    public void release() {
        stopSelf();
    }

    public void next() {
        if (!queue.isEmpty()) {
            // Wraps around and ignores REPEAT_MODE: from the last of 5 songs, index 4, it loads
            // index 0.
            load(queuePosition + 1 < queue.size() ? queuePosition + 1 : 0, 0, true);
        }
    }

    public void playPrevious() {
        if (!queue.isEmpty()) {
            // From index 0 of 5 songs it wraps to index 4.
            load(queuePosition > 0 ? queuePosition - 1 : queue.size() - 1, 0, true);
        }
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void onHeadsetUnplugged() {
        if (isPlaying()) {
            pause();
            // Set after pause, which leaves the flag alone; only a pause made here is resumed on
            // plug-in.
            pausedByUnplug = true;
        }
    }

    /** Resumes only what unplugging paused. */
    public void onHeadsetPlugged() {
        if (pausedByUnplug) {
            pausedByUnplug = false;
            play();
        }
    }

    // ---- A-B repeat ----

    public int getRepeatPointA() {
        return repeatPointA;
    }

    public int getRepeatPointB() {
        return repeatPointB;
    }

    /** Loops between a and b (ms) while REPEAT_MODE is 3. */
    public void setRepeatRange(int a, int b) {
        // Points are in ms; b must exceed a, or the check ends on its first run.
        repeatPointA = a;
        repeatPointB = b;
        repeatsDone = 0;
        // Jumps to A at once when a song is ready; otherwise the loop begins once playback reaches
        // B.
        if (prepared) {
            player.seekTo(a);
        }
        handler.removeCallbacks(abRepeatCheck);
        handler.post(abRepeatCheck);
    }

    public void resetRepeat() {
        repeatPointA = 0;
        repeatPointB = 0;
        // With both points at 0, a check posted later also ends on its first run, as B no longer
        // exceeds A.
        handler.removeCallbacks(abRepeatCheck);
    }

    /**
     * With NEED_COUNT set, a repeat is allowed REPEAT_COUNT times; after that repeat is turned
     * off (REPEAT_MODE 0) and the screens are told.
     */
    private boolean repeatAllowed() {
        if (!prefs.getBoolean(PrefKey.NEED_COUNT, false)) {
            return true;
        }
        // Example: with REPEAT_COUNT 2, the first two calls allow a repeat and the third resets
        // the counter, turns repeat off and returns false. The A-B loop and onCompletion's repeats
        // share this counter.
        if (repeatsDone < prefs.getInt(PrefKey.REPEAT_COUNT, 0)) {
            repeatsDone++;
            return true;
        }
        repeatsDone = 0;
        prefs.putBoolean(PrefKey.NEED_COUNT, false);
        prefs.putInt(PrefKey.REPEAT_MODE, 0);
        resetRepeat();
        sendUpdate(EXTRA_MODES);
        return false;
    }

    // ---- player ----

    private void load(int index, int seek, boolean start) {
        // All state is set before prepareAsync so that onPrepared, which arrives later, acts on
        // this load; index must lie inside the queue, or queue.get throws.
        queuePosition = index;
        loadedSong = queue.get(index);
        // Cleared so isPlaying and the A-B check ignore the player until onPrepared.
        prepared = false;
        playWhenPrepared = start;
        newSongWhenPrepared = start;
        seekWhenPrepared = seek;
        prefs.putInt(PrefKey.CURRENT_SONG_POSITION, index);
        // The edge panel's players show these until the song's update reaches them.
        SettingsStore.putString(this, "SERVICE_SONG_NAME", loadedSong.title + " - " + loadedSong.artist);
        SettingsStore.putLong(this, "SERVICE_IMAGE_PATH", loadedSong.albumId);
        SettingsStore.putString(this, "SERVICE_ISFAVORITE",
                String.valueOf(MusicDatabase.getInstance(this).isFavorite(loadedSong.id)));
        try {
            player.reset();
            player.setDataSource(loadedSong.path);
            // If setDataSource or prepareAsync throws, the error is only logged and prepared stays
            // false.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + loadedSong.path, e);
        }
    }

    private void startPlayer() {
        player.start();
        pausedByUnplug = false;
        playWhenPrepared = false;
        // Zeroed on each start, so a saved seek lasts only until playback starts again.
        prefs.putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
        if (prefs.getInt(PrefKey.REPEAT_MODE, 0) == 3) {
            // Removing before posting keeps a single A-B check in the queue.
            handler.removeCallbacks(abRepeatCheck);
            handler.post(abRepeatCheck);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The restored or resumed position is applied before starting, so playback does not begin
        // at 0 first.
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
        }
        prefs.putInt(PrefKey.SONG_TOTAL_SEEK_DURATION, mp.getDuration());
        if (playWhenPrepared) {
            startPlayer();
            // Only a start asked for by load counts as a new song: resuming a restored song
            // through play() sets playWhenPrepared alone, so no play is counted.
            if (newSongWhenPrepared) {
                MusicDatabase db = MusicDatabase.getInstance(this);
                db.countPlay(loadedSong.id);
                db.addRecentlyPlayed(loadedSong.id);
                sendUpdate(EXTRA_NEW_SONG);
                return;
            }
        }
        // Otherwise an update without extras goes out; if the player was started here, startPlayer
        // has already cleared playWhenPrepared.
        sendUpdate(playWhenPrepared ? EXTRA_PLAY_PAUSE : null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        int mode = prefs.getInt(PrefKey.REPEAT_MODE, 0);
        // Modes 2 and 3 replay the current song (3 from A), then comes the next song in the queue,
        // then mode 1 wraps to the start. repeatAllowed runs only when its mode applies; if it
        // refuses in mode 2, repeat is switched off and the next song loads instead.
        if ((mode == 2 || mode == 3) && repeatAllowed()) {
            mp.seekTo(mode == 3 ? repeatPointA : 0);
            startPlayer();
        } else if (queuePosition + 1 < queue.size()) {
            load(queuePosition + 1, 0, true);
        } else if (mode == 1 && repeatAllowed()) {
            load(0, 0, true);
        } else {
            // End of the queue: stay on the last song, stopped.
            sendUpdate(EXTRA_PLAY_PAUSE);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "player error " + what + "/" + extra);
        prepared = false;
        sendUpdate(EXTRA_PLAY_PAUSE);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it; playback waits for the next load.
        return true;
    }

    private void saveState() {
        MusicDatabase.getInstance(this).saveQueue(queue);
        prefs.putInt(PrefKey.CURRENT_SONG_POSITION, queuePosition);
        // Position and duration are taken only from a prepared player; otherwise the stored values
        // stay as they were.
        if (prepared) {
            prefs.putInt(PrefKey.SONG_CURRENT_SEEK_DURATION, player.getCurrentPosition());
            prefs.putInt(PrefKey.SONG_TOTAL_SEEK_DURATION, player.getDuration());
        }
    }

    // ---- telling the app ----

    /**
     * Broadcasts UPDATE_NOW_PLAYING_UI (with the given extra, if any), redraws the widget and
     * the notification.
     */
    private void sendUpdate(String extra) {
        Intent update = new Intent(UPDATE_NOW_PLAYING_UI);
        if (extra != null) {
            update.putExtra(extra, true);
        }
        sendBroadcast(update);
        if (getCurrentSong() != null) {
            // The widget redraws on any broadcast it gets; it has to be named to get one.
            sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(this, QueueWidgetProvider.class));
        }
        updateNotification();
    }

    /** The current song's album art, or null when it has none. */
    public Bitmap getAlbumArt() {
        // Any failure to open or decode yields null, which leaves the notification without a large
        // icon.
        Song song = getCurrentSong();
        if (song == null) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(TimeFormatter.getAlbumArtUri(song.albumId))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    private void updateNotification() {
        Song song = getCurrentSong();
        if (song == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created on first use and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notif_channel_playback), NotificationManager.IMPORTANCE_LOW));
        }
        boolean playing = isPlaying();
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(song.title)
                .setContentText(song.artist)
                .setLargeIcon(getAlbumArt())
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.notification_previous, getString(R.string.notif_previous), control("PREVIOUS"))
                .addAction(playing ? R.drawable.btn_playback_pause_light : R.drawable.btn_playback_play_light,
                        getString(playing ? R.string.notif_pause : R.string.notif_play), control("PAUSE"))
                .addAction(R.drawable.notification_next, getString(R.string.notif_next), control("NEXT"))
                .addAction(R.drawable.notification_stop, getString(R.string.notif_stop), control("STOP"));
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // While playing, the service runs in the foreground with this notification; otherwise it
        // leaves the foreground but keeps the notification, posted as not ongoing so it can be
        // dismissed.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent control(String action) {
        // For the receiver this service registers (a manifest one would get it twice).
        Intent intent = new Intent(ACTION + action).setPackage(getPackageName());
        // Each action uses its hash as its request code, and FLAG_UPDATE_CURRENT refreshes an
        // existing PendingIntent instead of making another.
        return PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
