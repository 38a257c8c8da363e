/*
 * Builds the expanded player panel shown by the edge service, with album art, song title, seek
 * bar, playback buttons, three switchable tabs and two overlay dialogs. Each constructor stores
 * the context and then calls initViews. initViews casts that context to Common, and later code
 * reaches the music service through it, checking isReady first where it does. Elapsed time
 * advances through progressUpdater, which reposts itself on the shared handler every second until
 * stopProgressUpdates or updateProgress removes it. Tapping the album art or swiping the
 * swipe-down area runs slideOutMainView, which schedules hides and resets on static views of
 * MainService and ServiceViewPager. Backgrounds alternate between two stacked image views through
 * toggleBackground.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.DialogWelvirel.VolumDialog;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.DampedOscillatorInterpolator;
import com.welvirel.tl.ss.music.edge.model.PlayerButtons;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.tabs.ArtistTab;
import com.welvirel.tl.ss.music.edge.service.tabs.PlayListTab;
import com.welvirel.tl.ss.music.edge.service.tabs.SongTab;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.playList.PlaylistLoader;
import com.ssms.slc.oneui3.R;

public class MusicMainView extends RelativeLayout {
    /**
     * Created in initViews on the constructing thread; it carries progressUpdater and both
     * background runnables, so removeCallbacks on it cancels their pending runs.
     */
    private Handler handler;
    /**
     * Latest background bitmap. Only setBgPage2 assigns it, and only with a non-null value, so the
     * null branches of the background runnables run only before the first bitmap arrives.
     */
    private Bitmap bgBitmap;
    private ImageView bgMainImage;
    private ImageView bgSubImage;
    /**
     * Picks the runnable that toggleBackground posts next: true posts showSubBackground, false
     * posts hideSubBackground. Each call flips it.
     */
    private boolean bgToggle = true;
    /**
     * Stays true until the first show pass, which puts the bitmap on the sub image with no
     * fade-in; a null bitmap on that pass also clears it.
     */
    private boolean bgFirstLoad = true;
    private TextView durationText;
    ImageView repeatButton;
    ImageView nextButton;
    ImageView backButton;
    ImageView playPauseButton;
    ImageView shuffleButton;
    ImageView favoriteButton;
    ImageView albumArt;
    TextView songNameText;
    private TextView totalDurationText;
    private SeekBar seekBar;
    ImageView timeSetButton;
    ImageView volumeSetButton;
    SongTab songTab;
    ArtistTab artistTab;
    PlayListTab playListTab;
    TextView songLabel;
    TextView artistLabel;
    TextView playlistLabel;
    View swipeDownLayout;
    View rootView;
    Common common;
    ConstraintLayout mainContainer;
    ConstraintLayout displayLayout;
    MusicVisualizerCustom visualizer;
    VolumDialog volumeDialog;
    SetTimePauseDialog timePauseDialog;

    public MusicMainView(Context context) {
        super(context);
        // The context must be stored before initViews, which reads this field for the inflater and
        // for the Common cast.
        this.context=context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        initViews();
    }

    /**
     * Initializes the view by inflating the layout and setting up all UI components and listeners.
     * Finds and assigns all view references from the layout.
     * Sets up touch listeners for interactive elements.
     * Initializes the album art and song info display.
     * Configures the seek bar and time labels.
     * Sets up the repeat, shuffle, and playback control buttons.
     * */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view passed as the root, the layout is attached to this RelativeLayout and
        // inflate returns it, so rootView is this view itself.
        rootView = inflater.inflate(R.layout.service_music_main_view,this);
        mainContainer = rootView.findViewById(R.id.main_view_container);
        bgMainImage = rootView.findViewById(R.id.bg_main);
        bgSubImage = rootView.findViewById(R.id.bg_sub);
        displayLayout = rootView.findViewById(R.id.main_view_display);
        favoriteButton = rootView.findViewById(R.id.favorite_sv);


        // A context that is not a Common makes this cast throw ClassCastException, so the view can
        // only be built from a Common context.
        common = (Common) context;
        handler = new Handler();

        // Album art with icon
        albumArt = rootView.findViewById(R.id.imageView_sv);

        // Song title
        songNameText = rootView.findViewById(R.id.text_song_sv);
        // A text view must be selected for a marquee ellipsize, if the layout sets one, to scroll
        // a long title.
        songNameText.setSelected(true);

        swipeDownLayout = rootView.findViewById(R.id.swipe_down_layout);

        // Setup swipe gesture on the swipe-down area
        setOnTouchDown(swipeDownLayout);


        seekBar = rootView.findViewById(R.id.nowPlayingSeekBar_sv);
        durationText = rootView.findViewById(R.id.duration_text_sv);
        totalDurationText = rootView.findViewById(R.id.duration_text_sv_sum);


        volumeDialog = rootView.findViewById(R.id.sv_volum_dialog);
        // Both dialogs start hidden; only the time-set and volume-set taps show them, and
        // closeDialogs hides them again.
        volumeDialog.hide();

        timePauseDialog = rootView.findViewById(R.id.sv_timeset_dialog);
        timePauseDialog.hide();
        // Art, title, favorite icon and time labels come from stored settings and preferences
        // rather than the service, so the panel shows the last song even when the service is not
        // ready.
        loadSongInfo();
        updateTimeLabels();


        repeatButton = rootView.findViewById(R.id.image_repeat_sv);
        nextButton = rootView.findViewById(R.id.image_next_sv);
        backButton = rootView.findViewById(R.id.image_back_sv);
        playPauseButton = rootView.findViewById(R.id.image_playpause_sv);
        shuffleButton = rootView.findViewById(R.id.image_nextRandom_sv);

        visualizer= rootView.findViewById(R.id.visualizer);
        // Must come after the visualizer lookup, because updatePlayPauseIcon starts or stops the
        // visualizer.
        updatePlayPauseIcon();
        updateRepeatIcon();
        updateShuffleIcon();


        songLabel = rootView.findViewById(R.id.id_song_sv);
        artistLabel = rootView.findViewById(R.id.id_artist_sv);
        playlistLabel = rootView.findViewById(R.id.id_playlist_sv);

        timeSetButton = rootView.findViewById(R.id.id_time_set);
        volumeSetButton = rootView.findViewById(R.id.id_volume_set);

        songTab = rootView.findViewById(R.id.song_tab);
        artistTab = rootView.findViewById(R.id.artist_tab);
        playListTab = rootView.findViewById(R.id.playlist_tab);

        // The song tab label starts highlighted in pink and the other two use the normal font
        // color.
        songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
        artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));


        // Field initializers run before the constructor body, so seekBarListener and the runnables
        // already exist at this point.
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // These views get the scale animation plus an action chosen by view id in
        // setupTouchFeedback; the playback controls below are wired by PlayerButtons instead.
        setupTouchFeedback(albumArt);
        setupTouchFeedback(favoriteButton);
        setupTouchFeedback(artistLabel);
        setupTouchFeedback(playlistLabel);
        setupTouchFeedback(songLabel);
        setupTouchFeedback(timeSetButton);
        setupTouchFeedback(volumeSetButton);

        // Each control is bound with a string key naming its action.
        PlayerButtons.bindControlTouch(repeatButton, context, "repeat");
        PlayerButtons.bindControlTouch(shuffleButton, context, "shuff");
        PlayerButtons.bindControlTouch(nextButton, context, "next");
        PlayerButtons.bindControlTouch(backButton, context, "previous");
        PlayerButtons.bindControlTouch(playPauseButton, context, "playpause");

    }


    /**
     * Gives a view a press animation and runs its action when the finger lifts, choosing the
     * action by the view's id. Each call creates a separate listener.
     */
    private void setupTouchFeedback(View view) {

        Interpolator overshootInterpolator = new DampedOscillatorInterpolator();

        view.setOnTouchListener(new OnTouchListener() {
            private float downX, downY;
            long pressTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        // On press the view grows to 1.2 times its size over 70 ms; on release it
                        // returns to normal size over 400 ms. Both animations use the damped
                        // oscillating interpolator.
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(overshootInterpolator);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The action runs on every lift, with no distance or time check.
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400).setInterpolator(overshootInterpolator);
                        switch (v.getId()){
                            case R.id.id_time_set:
                                timePauseDialog.show();
                                break;
                            case R.id.id_volume_set:
                                volumeDialog.show();
                                break;
                            // Each tab case colors its own label pink, resets the other two
                            // labels, and shows only its own tab. The other tabs become INVISIBLE,
                            // so they keep their layout space.
                            case R.id.id_artist_sv:
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(VISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;
                            case R.id.id_playlist_sv:
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(VISIBLE);
                                break;
                            case R.id.id_song_sv:
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(VISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;
                            // Toggles the current song in the database, then reads the state back
                            // to choose the icon. A favorite shows no_love and a non-favorite
                            // shows love, the same pairing used in every favorite update here.
                            case R.id.favorite_sv: {

                                boolean isFav=false;
                                try{
                                    common.getMusicDatabase().toggleFavorite(common.getMusicService().getCurrentSong());
                                    if (common.getMusicDatabase().isFavorite(common.getMusicService().getCurrentSong().id)) {
                                        isFav=true;
                                        favoriteButton.setImageResource(R.drawable.no_love);

                                    } else {
                                        isFav=false;
                                        favoriteButton.setImageResource(R.drawable.love);
                                    }
                                }catch (Exception e){
                                    // If any call above throws, for example while the service is
                                    // unavailable, isFav stays false and the intent below still
                                    // goes out carrying false.
                                    e.printStackTrace();
                                }

                                // The same intent is sent both as a MainService start command and
                                // as a broadcast, so both the service and any registered receivers
                                // get the new favorite state.
                                Intent intent = new Intent(getContext(),MainService.class);
                                intent.setAction("UPDATE_FAVORITE_UI");
                                intent.putExtra("is_love",isFav);
                                getContext().startService(intent);
                                getContext().sendBroadcast(intent);
                                break;
                            }
                            case R.id.imageView_sv:
                                slideOutMainView();
                                Intent intent = new Intent(getContext(), SSmusicActivity.class);
                                // The flag lets startActivity work from a non-activity context.
                                // The 650 ms delay gives the slide-out animations time to run
                                // before the activity opens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                new Handler().postDelayed(()-> getContext().startActivity(intent),650);
                                break;
                        }
                        break;
                }
                // Consuming every event means no click listener on these views ever fires.
                return true;
            }
        });
    }

    /**
     * Runs the close sequence. It stops the progress updates and hides the dialogs, then fades out
     * the container and slides the display down. After 345 ms it hides the MainService root and
     * background. MainService's swipeView is set transparent and fades back in over 500 ms after a
     * 500 ms delay, and it is made visible at 500 ms. The pager returns to its first page at 600
     * ms.
     */
    private void slideOutMainView() {
        // Stopped first so the one-second updater does not keep posting while the panel is hidden.
        stopProgressUpdates();
        closeDialogs();
        Animation slideTop=AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bot);

        mainContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_service));
        displayLayout.startAnimation(slideTop);

        // Reset the pager to its first page
        new Handler().postDelayed(()-> resetPagerToFirst(),600);
        new Handler().postDelayed(MusicMainView::hideMainServiceViews,345);
        // Fade the pager views back in
        MainService.swipeView.setAlpha(0);
        MainService.swipeView.animate().alpha(1).setDuration(500).setStartDelay(500);
        new Handler().postDelayed(MusicMainView::showServiceView,500);

        // The edge view is moved one full screen width off the side named by SET_EDGE_DIRECTION.
        // For example, with a 1080 px wide screen, x becomes 1080 for "right" and -1080 for any
        // other value.
        if (SettingsStore.getString(getContext(),"SET_EDGE_DIRECTION").equalsIgnoreCase("right")){
            ServiceViewPager.edgeView.setX(MainService.getRealScreenSize(getContext()).x);
        }else {
            ServiceViewPager.edgeView.setX(-MainService.getRealScreenSize(getContext()).x);
        }
        // The pager background becomes fully transparent at once, not animated.
        ServiceViewPager.backgroundView.setAlpha(0f);
    }

    /**
     * Both preference values are in milliseconds and default to 0. Any exception is only printed,
     * so the labels keep their earlier text.
     */
    private void updateTimeLabels() {
        try {
            totalDurationText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
            durationText.setText(Common.formatTime(Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSongInfo() {
        try {
            // The stored long is the album id, turned into its album art uri by
            // TimeFormatter.getAlbumArtUri before loading.
            loadAlbumArt(TimeFormatter.getAlbumArtUri(SettingsStore.getLong(context,"SERVICE_IMAGE_PATH")).toString());
            songNameText.setText(SettingsStore.getString(context,"SERVICE_SONG_NAME"));

            // The flag is stored as a string and compared without regard to case; any value other
            // than "true" shows the non-favorite icon.
            if(SettingsStore.getString(context,"SERVICE_ISFAVORITE").equalsIgnoreCase("true")){
                favoriteButton.setImageResource(R.drawable.no_love);
            }else {
                favoriteButton.setImageResource(R.drawable.love);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateShuffleIcon() {
        // Shuffle mode 0 means off; any other value shows the on icon.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuff_off);
        } else {
            shuffleButton.setImageResource(R.drawable.shuff_on);
        }
    }

    private void updatePlayPauseIcon() {
        // isReady is checked before the service is touched, so a not-ready service shows the play
        // icon and stops the visualizer.
        if (common.isReady() && common.getMusicService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopAnimation();
        }
    }

    /**
     * Static so it can be posted as a method reference from slideOutMainView.
     */
    private static void showServiceView() {
        MainService.swipeView.setVisibility(VISIBLE);
    }

    private static void hideMainServiceViews() {
        MainService.rootView.setVisibility(GONE);
        MainService.backgroundView.setVisibility(GONE);
        // Leaves the MainService root both gone and fully transparent after the slide-out.
        MainService.rootView.setAlpha(0);

    }

    private static void resetPagerToFirst() {
        ServiceViewPager.viewPager.setCurrentItem(0);
    }


    /**
     * Treats a vertical move of more than 30 px between press and lift, in either direction, as a
     * swipe. For example, down at y=100 and up at y=140 gives 40, which triggers slideOutMainView,
     * while a 20 px move does nothing.
     */
    private void setOnTouchDown(View view) {
        view.setOnTouchListener(new OnTouchListener() {
            float downY;
            float upY;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upY = event.getY();
                        if (Math.abs(upY - downY) > 30) {
                            slideOutMainView();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }


    /**
     * The seek bar works in whole seconds, while the media player and the stored preference work
     * in milliseconds.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try{
            if (common.getMusicService().isPrepared()) {
                int totalDuration = (int) common.getMusicService().getMediaPlayer().getDuration();
                // On every progress change the maximum is reset from the player's duration. For
                // example, 215000 ms gives a maximum of 215.
                seekBar.setMax(totalDuration / 1000);
            }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int currentPosition = seekBar.getProgress();
            if(common.isReady()){
                // Progress is in seconds, so a release at 90 seeks to 90000 ms.
                common.getMusicService().getMediaPlayer().seekTo(currentPosition * 1000);
            }else {
                // With no service, the position is stored for later, in milliseconds as the
                // readers of this key expect.
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION,currentPosition * 1000);
                durationText.setText(Common.formatTime(seekBar.getProgress() * 1000));
            }
        }
    };

    public void updateRepeatIcon() {
        // Repeat mode 0 shows off and 1 shows repeat; 2 and 3 both show repeat_once. Any other
        // value leaves the icon unchanged.
        if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.repeat_off);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (Preferences.getInstance().getInt(Preferences.PrefKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }

    /**
     * Loads asynchronously through the universal image loader. On failure it shows a placeholder
     * inset by 12 dp. On success it shows the image cropped to a circle with the padding cleared,
     * which undoes padding left by an earlier failure.
     */
    public void loadAlbumArt(String imageUri) {
        ImageLoader.getInstance().displayImage(imageUri, this.albumArt, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String str, View view) {
            }

            @Override
            public void onLoadingFailed(String str, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
                int padding = DisplayUtils.dpToPx(getContext(), 12f); // Convert 12dp to pixels
                albumArt.setPadding(padding, padding, padding, padding);
            }

            @Override
            public void onLoadingComplete(String str, View view, Bitmap loadedImage) {
                Bitmap roundBitmap = DisplayUtils.toCircle(loadedImage);
                albumArt.setImageBitmap(roundBitmap);
                albumArt.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onLoadingCancelled(String str, View view) {
            }
        });
    }

    public void updateFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            favoriteButton.setImageResource(R.drawable.love);
        }
    }

    /**
     * A null songTitle leaves the current title in place; the play state always updates the icon
     * and the visualizer.
     */
    public void updatePlaybackState(boolean isPlaying, String songTitle) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.startAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stopAnimation();
        }
        if (songTitle != null) {
            songNameText.setText(songTitle);
        }
    }

    /**
     * Refreshes all controls from the caller's values: play icon and visualizer, title, favorite
     * icon, repeat and shuffle. A null title keeps the old text. isFavorite is unboxed, so the
     * caller must pass a non-null value.
     */
    public void refreshAllIcons(boolean isPlaying, String songTitle, Boolean isFavorite) {
        if (isPlaying) {
            visualizer.startAnimation();
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            visualizer.stopAnimation();
            playPauseButton.setImageResource(R.drawable.music_play);
        }
        if (songTitle != null) {
            songNameText.setText(songTitle);
        }
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            favoriteButton.setImageResource(R.drawable.love);
        }
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * Follows the service play state and treats a not-ready service as stopped.
     */
    public void updateVisualizer() {
        if (common.isReady() && common.getMusicService().isPlaying()) {
            visualizer.startAnimation();
        } else {
            visualizer.stopAnimation();
        }
    }

    public void refreshControls() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    public void reloadTabs() {
        // The song and artist tabs reload themselves.
        songTab.loadSongs();
        artistTab.loadArtists();

        // Playlists load through PlaylistLoader, which hands them to PlayListTab.updateList.
        new PlaylistLoader(getContext()).execute(new Void[0]);
    }

    private Runnable progressUpdater = new Runnable() {
        /**
         * Updates the seek bar and elapsed time every second.
         * */
        @Override
        public void run() {
            try {
                // The player position in milliseconds is cut to whole seconds by integer division.
                // For example, 65432 gives 65, and the label then shows the time for 65000 ms.
                int currentPosition = (int) ((long) common.getMusicService().getMediaPlayer().getCurrentPosition()) / 1000;

                seekBar.setProgress(currentPosition);
                durationText.setText(Common.formatTime(currentPosition*1000));
                // The next run is posted only after a successful update, so an exception ends the
                // loop until updateProgress posts it again.
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sets the seek range from the stored total duration, then starts the updater while the
     * service is playing and removes it otherwise. When the service is not ready, the elapsed
     * label shows the stored position instead. For example, a stored total of 215000 ms gives a
     * maximum of 215.
     */
    public void updateProgress() {
        int totalDurationMs = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
        seekBar.setMax(totalDurationMs / 1000);

        if (common.isReady()) {
            if (common.getMusicService().isPlaying()) {
                handler.post(progressUpdater);
            } else {
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            int savedPosition = Preferences.getInstance().getInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
            durationText.setText(Common.formatTime(savedPosition));
        }
        totalDurationText.setText(Common.formatTime(totalDurationMs));
    }

    /**
     * Drops any pending run of the updater, which ends the one-second loop.
     */
    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }


    public void closeDialogs() {
        timePauseDialog.hide();
        volumeDialog.hide();
    }

    /**
     * Shows a new background on the sub image, which sits over the main image. The first bitmap
     * appears at once without animation. Later bitmaps replace the sub image and fade it in. With
     * no bitmap, it paints the theme color and fades that in.
     */
    Runnable showSubBackground = new Runnable() {
       @Override
       public void run() {
          if(bgBitmap==null){
              bgFirstLoad=false;
              bgSubImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
              bgSubImage.setImageResource(0);
          }else {
              if (bgFirstLoad) {
                  bgFirstLoad = false;
                  bgSubImage.setImageBitmap(bgBitmap);
                  bgSubImage.setVisibility(VISIBLE);
                  return;
              } else {
                  bgSubImage.clearColorFilter();
                  bgSubImage.setImageBitmap(bgBitmap);
              }
          }

            bgSubImage.setVisibility(VISIBLE);
            final Animation fade_in = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_bg_main);
            bgSubImage.startAnimation(fade_in);
        }
    };

    /**
     * Reveals the main image. It puts the current bitmap, or the theme color when there is none,
     * on the main image, then fades the sub image out and makes it INVISIBLE when the fade ends.
     * Together with showSubBackground, each new bitmap alternates between the two layers, so one
     * image always crossfades over the previous one.
     */
    Runnable hideSubBackground = new Runnable() {
        @Override
        public void run() {
            if (bgBitmap == null) {
                bgFirstLoad=false;
                bgMainImage.setBackgroundColor(getContext().getResources().getColor(R.color.main_color_ss));
                bgMainImage.setImageResource(0);
                Animation fade_out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);

                fade_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                bgSubImage.startAnimation(fade_out);
            }else {
                bgMainImage.clearColorFilter();
                bgMainImage.setImageBitmap(bgBitmap);
                Animation fade_out = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_bg_main);
                fade_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubImage.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                bgSubImage.startAnimation(fade_out);
            }
        }
    };


    /**
     * Removes the runnable before posting it, so a run still pending from a quick earlier call is
     * replaced and not run twice.
     */
    public void toggleBackground() {
        if (this.bgToggle) {
            this.bgToggle = false;
            this.handler.removeCallbacks(this.showSubBackground);
            this.handler.post(this.showSubBackground);
            return;
        }
        this.bgToggle = true;
        this.handler.removeCallbacks(this.hideSubBackground);
        this.handler.post(this.hideSubBackground);
    }

    /**
     * A null bitmap is ignored: the old background and the toggle state stay as they are.
     */
    public void setBgPage2(Bitmap bitmap) {
        if (bitmap != null) {
            this.bgBitmap = bitmap;
            toggleBackground();
        }
    }

    /**
     * Assigned in each constructor before initViews runs, and used there for inflation and the
     * Common cast.
     */
    Context context;


}
