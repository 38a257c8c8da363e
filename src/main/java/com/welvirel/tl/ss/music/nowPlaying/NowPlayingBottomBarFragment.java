/*
 * Shows a compact now-playing bar with a horizontal snapping song list, a play button, a seek bar
 * with elapsed-time text and a wave visualizer. updateUi drives the refresh: when app.isReady() it
 * reads the queue, play state and position from the live music service, and otherwise it loads the
 * saved queue, song index and seek position on a background task, hiding the bar if that queue is
 * empty. While the player is playing, progressUpdater re-posts itself on handler every second;
 * onPause cancels it. A receiver, registered between onStart and onStop, either toggles the play
 * icon or re-runs updateUi. Letting the list come to rest on a different song starts playing that
 * song.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.adapter.SongListAdapter;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class NowPlayingBottomBarFragment extends Fragment {
    /**
     * Cast from the application context in onCreateView, so every method that reaches the service
     * or database needs onCreateView to have run first.
     */
    private Common app;

    private View rootView;
    private FloatingActionButton playButton;
    private RecyclerView recyclerView;
    private SongListAdapter songAdapter;
    private SeekBar seekBar;
    private TextView durationText;

    private Handler handler;
    private Animation fadeInAnimation;
    private  MusicVisualizerWave visualizer;
    /**
     * Filled only by the background load in updateUi, and passed to playFrom by the scroll
     * listener when the service is not ready.
     */
    private ArrayList<Song> playlist;

    /**
     * Asks the playback handler to play, then sizes the seek bar to the track and starts progress
     * ticks; if the service or player is null, the NullPointerException is caught and the button
     * keeps the play icon.
     */
    private void onPlayButtonClick(View view) {
        app.getPlaybackHandler().play();

        try {
            setupSeekBar(app.getMusicService().getMediaPlayer().getDuration());
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
            playButton.setImageResource(R.drawable.play_fab);
        }
    }

    private void updateUi() {

        // The effect is on unless EFFECT_ENABLE equals "false", ignoring case; the colour comes
        // from COLOR_EFFECT_INT, or from the colour resource when that holds the unset value.
        if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            // -1993 marks an unset effect colour
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993)
                visualizer.setColor(SettingsStore.getInt(getContext(),"COLOR_EFFECT_INT"));
            else visualizer.setColor(getResources().getColor(R.color.color51));
            visualizer.setVisibility(View.VISIBLE);
        } else
            visualizer.setVisibility(View.GONE);


        // Live branch: the service exists, so the queue, play state and current index are all read
        // from it.
        if (app.isReady()) {
            songAdapter.updateData(app.getMusicService().getQueue());

            if (app.isReady()) {
                if (app.getMusicService().getMediaPlayer().isPlaying()) {
                    playButton.setImageResource(R.drawable.pause_fab);

                    // While playing, the colour is applied again and the fade-in starts only when
                    // the effect is enabled; otherwise the visualizer stops.
                    if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false"))
                    {
                        if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993)
                            visualizer.setColor(SettingsStore.getInt(getContext(),"COLOR_EFFECT_INT"));
                        else visualizer.setColor(getResources().getColor(R.color.color51));


                        visualizer.startFadeIn();
                    }
                    else
                        visualizer.stopAnimating();
                } else {
                    playButton.setImageResource(R.drawable.play_fab);
                    visualizer.stopAnimating();
                }
            }
            // The bar starts GONE, so the first refresh that finds a queue reveals it with the
            // fade-in animation.
            if (rootView.getVisibility() == View.GONE) {
                rootView.setVisibility(View.VISIBLE);
                rootView.startAnimation(fadeInAnimation);
            }
            // Also posts the first progressUpdater tick; a player exception is logged so the list
            // scroll below still runs.
            try {
                setupSeekBar(app.getMusicService().getMediaPlayer().getDuration());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Brings the playing song into view in the snapping list.
            recyclerView.scrollToPosition(app.getMusicService().getQueuePosition());

        } else {
            // Offline branch: no service yet, so the last saved state is shown without playing.
            playButton.setImageResource(R.drawable.play_fab);
            visualizer.stopAnimating();
            try {
                // The database and preferences are read on a background thread into the task's
                // fields, and the views are touched only in onPostExecute on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    int position;
                    int seekPosition;

                    @Override
                    protected Void doInBackground(Void... voids) {
                        playlist = app.getMusicDatabase().getQueue();
                        position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                        seekPosition = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // An empty saved queue hides the whole bar; otherwise the seek bar's
                        // maximum is the saved total length and its progress is the saved seek
                        // position, shown in the time text.
                        if (playlist.size() > 0) {
                            songAdapter.updateData(playlist);
                            seekBar.setMax(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0));
                            seekBar.setProgress(seekPosition);
                            recyclerView.scrollToPosition(position);
                            durationText.setText(Common.formatTime(seekBar.getProgress()));

                        } else {
                            rootView.setVisibility(View.GONE);
                        }
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the maximum to the given player duration and the progress to the player's current
     * position, then schedules the first tick one second later.
     */
    private void setupSeekBar(int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(app.getMusicService().getMediaPlayer().getCurrentPosition());
        handler.postDelayed(progressUpdater, 1000);
        durationText.setText(Common.formatTime(seekBar.getProgress()));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ticks stop while the fragment is paused; onResume calls updateUi, which posts them again
        // through setupSeekBar.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(visualizer !=null)
            visualizer.stopAnimating();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        app = (Common) getActivity().getApplicationContext();
        // Stays hidden until updateUi finds a queue to show.
        rootView.setVisibility(View.GONE);

        visualizer = rootView.findViewById(R.id.wave_visua);
        if (!SettingsStore.getString(getContext(), "EFFECT_ENABLE").equalsIgnoreCase("false")) {
            if (SettingsStore.getInt(getContext(), "COLOR_EFFECT_INT") != -1993)
                visualizer.setColor(SettingsStore.getInt(getContext(),"COLOR_EFFECT_INT"));
            else visualizer.setColor(getResources().getColor(R.color.color51));
                        visualizer.setVisibility(View.VISIBLE);
        }

        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Horizontal list; the LinearSnapHelper makes a fling settle on a single song, which the
        // scroll listener treats as a choice.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        songAdapter = new SongListAdapter(this, getContext());
        recyclerView.setAdapter(songAdapter);
        new LinearSnapHelper().attachToRecyclerView(recyclerView);

        durationText = rootView.findViewById(R.id.duration_text);
        durationText.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));

        seekBar = rootView.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekListener);
        try {
            // Swaps the thumb for a transparent drawable; on failure the default thumb stays and
            // the error is logged.
            seekBar.setThumb(ContextCompat.getDrawable(Common.getAppContext(),R.drawable.transparent_drawable));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Created on the main thread, so progressUpdater and its re-posts run on the UI thread.
        handler = new Handler();
        playButton = rootView.findViewById(R.id.fab);
        fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);

        playButton.setOnClickListener((view) -> onPlayButtonClick(view));


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only once scrolling stops, taking the first fully visible item as the
                // selected song.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = ((LinearLayoutManager) NowPlayingBottomBarFragment.this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    int playingPosition;

                    // The index to compare against is the live queue position, or the saved one
                    // when the service is absent.
                    if (app.isReady())
                        playingPosition = app.getMusicService().getQueuePosition();
                    else
                        playingPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);


                    // NO_POSITION means no item is fully visible, so nothing is played.
                    if (position != RecyclerView.NO_POSITION) {
                        // With the service ready and a new index, the saved seek is reset to 0 and
                        // the service plays that index; without the service, the saved playlist is
                        // started from the new index. Settling on the song already playing does
                        // nothing in either case.
                        if (app.isReady() && position != playingPosition) {
                            Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);

                            app.getMusicService().playAt(position);
                        } else {
                            if (playingPosition != position) {
                                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);

                                app.getPlaybackHandler().playFrom(playlist, position);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return rootView;
    }

    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // On each progress change the maximum is re-read from the player's duration, keeping
            // the bar matched to the current track.
            if (app.isReady()) {
                try {
                    bar.setMax(app.getMusicService().getMediaPlayer().getDuration());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Stops ticks during a drag so they do not move the thumb under the user's finger.
            handler.removeCallbacks(progressUpdater);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // With the service ready, the player seeks and ticks resume at once; otherwise the
            // position is saved as the seek preference, which the offline restore in updateUi
            // reads back, and the time text is updated.
            int position = bar.getProgress();
            if (app.isReady()) {
                app.getMusicService().getMediaPlayer().seekTo(position);
                handler.post(progressUpdater);
            } else {
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, position);
                durationText.setText(Common.formatTime(seekBar.getProgress()));
            }
        }
    };

    /**
     * Each run copies the player position into the bar and text, then re-posts itself after 1000
     * ms only while the service is ready and playing; any exception is logged and ends the chain.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int position = app.getMusicService().getMediaPlayer().getCurrentPosition();
                seekBar.setProgress(position);
                durationText.setText(Common.formatTime(seekBar.getProgress()));

                if (app.isReady()) {
                    if (app.getMusicService().getMediaPlayer().isPlaying()) {
                        handler.postDelayed(progressUpdater, 1000);
                    } else {
                        handler.removeCallbacks(progressUpdater);
                    }
                } else {
                    handler.removeCallbacks(progressUpdater);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop; a call to unregisterReceiver without a matching
        // register throws IllegalArgumentException.
        getActivity().registerReceiver(playbackReceiver, new IntentFilter("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(playbackReceiver);
    }

    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PLAY_PAUSE extra only switches the icon and visualizer, and is ignored while the
            // service is not ready.
            if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                if (app.isReady()) {
                    if (app.getMusicService().getMediaPlayer().isPlaying()) {
                        playButton.setImageResource(R.drawable.pause_fab);
                        visualizer.startFadeIn();
                    } else {
                        playButton.setImageResource(R.drawable.play_fab);
                        visualizer.stopAnimating();
                    }
                }
            } else {
                // Any other broadcast triggers a full refresh, unless it carries AUDIO_ID, in
                // which case it is ignored.
                if (!intent.hasExtra("AUDIO_ID")) {
                    updateUi();
                }
            }
        }
    };
}
