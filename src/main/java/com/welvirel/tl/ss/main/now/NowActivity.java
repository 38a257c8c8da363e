/*
 * Runs the now-playing screen: it shows the current song's title, artist and cover over a blurred
 * copy of the cover, and drives the play, seek, shuffle, repeat, favorite, sleep-timer and
 * navigation controls. onCreate applies the theme, sizes the cover card from the screen and wires
 * the listeners; onStart registers updateReceiver, onResume redraws everything, and onStop
 * unregisters the receiver and stops the progress ticks. Each read picks the live music service
 * when app.isReady() is true, and the stored Preferences and music database otherwise. Changes
 * made here are written to Preferences or the database and then sent to MainService as an intent.
 * One main-thread handler runs the self-reposting progress and sleep tickers, the seek-indicator
 * hide task and the two background fade steps.
 */
package com.welvirel.tl.ss.main.now;

import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.CURRENT_SONG_POSITION;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.NEED_COUNT;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.REPEAT_COUNT;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.REPEAT_MODE;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.SHUFFLE_MODE;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION;
import static com.welvirel.tl.ss.music.library.Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.CustomRepeatDialog;
import com.welvirel.music.album.AlbumActivity;
import com.welvirel.tl.ss.music.animation.ScaleAnimator;
import com.welvirel.tl.ss.music.artist.ArtistAdapter;
import com.welvirel.tl.ss.music.edge.ads.manager.AdManager;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.model.DampedOscillatorInterpolator;
import com.welvirel.tl.ss.music.edge.model.PlayerButtons;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.wave.MusicVisualizerWave;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.dialogs.QueueBottomSheet;
import com.welvirel.tl.ss.music.services.MusicService;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

/**
 * Now playing screen: shows the current song, its blurred cover as background
 * and the playback controls.
 */
public class NowActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Applied to the decor view in onCreate, right after FLAG_LAYOUT_NO_LIMITS lets the layout
     * extend under the system bars; the controls header is then lifted by the navigation bar
     * height to compensate.
     */
    final int systemUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    /**
     * Result of the latest background art task in refreshSongInfo, or null. The fade Runnables
     * read it to choose between the cover and the plain main_color_ss colour, and the queue sheet
     * is built with it.
     */
    private Bitmap albumArt;

    /**
     * Application object, cast in onCreate. It supplies the music service, the music database, the
     * playback handler and the isReady() flag that chooses between live and stored state
     * throughout the class.
     */
    private Common app;

    /**
     * Created in onCreate on the main thread. Every Runnable posted to it runs there, so those
     * Runnables can touch views directly.
     */
    private Handler handler;
    /**
     * Initialised in every onStart and shown from onBackPressed just before the activity closes.
     */
    private AdManager adManager = new AdManager();

    /**
     * Updated by loadAlbumArt and by both branches of refreshSongInfo. The overflow menu reads it
     * to open the album or artist screens; if it is still null there, the resulting exception is
     * caught.
     */
    private Song currentSong;
    /**
     * Album of the last art load. It starts at 0, so the first refresh loads art unless the song's
     * album id is itself 0.
     */
    private long currentAlbumId;

    // Main views for "now playing" UI
    private TextView songNameView;
    private TextView artistNameView;

    // Buttons
    private ImageView playPauseView;
    private ImageView previousView;
    private ImageView nextView;
    private ImageView shuffleView;
    private ImageView repeatView;

    /**
     * Card that shows the drag position while the seek bar is touched. It is made visible on touch
     * start and scaled away one second after release.
     */
    private CardView seekIndicator;
    private TextView seekIndicatorText;

    /**
     * Works in whole seconds: millisecond durations and positions are divided by 1000. For
     * example, a 215,400 ms song gives a max of 215.
     */
    private SeekBar seekBar;
    /**
     * Stays null until the queue button is first tapped; the receiver checks it before refreshing
     * the sheet's adapter.
     */
    private QueueBottomSheet queueSheet;
    /**
     * Set only when the running-timer dialog is built. sleepCountdown writes to it only when it is
     * non-null.
     */
    private TextView timerText;

    private TextView currentTimeText;
    private TextView durationTotalText;

    private ImageView favoriteView;
    private ImageView sleepView;
    private ImageView eqView;
    private ImageView overflowView;
    private PopupMenu overflowMenu;

    // The music visualizer view
    private MusicVisualizerWave waveVisualizer;
    /**
     * Gets the shared-transition image in onCreate and, later, covers from loadAlbumArt.
     */
    ImageView songImage;

    // Declaring views for Queue
    ImageView nowListButton;
    /**
     * True when the next crossfade should fade bgSubView in; false when it should load bgMainView
     * and fade bgSubView out. It flips on every call.
     */
    private boolean useBgMain = true;
    /**
     * While true, the first non-null cover is placed on bgSubView at once, with no fade. A null
     * cover also clears it, so later covers animate.
     */
    private boolean bgFirstRun = true;

    /**
     * Filled in onCreate from the service queue when ready, or from the stored database queue
     * otherwise.
     */
    public ArrayList<Song> initialQueue;

    /**
     * Stored queue loaded by the offline branch of refreshSongInfo and indexed by
     * CURRENT_SONG_POSITION.
     */
    private ArrayList<Song> queue;
    /**
     * Bottom background layer. bgSubView sits above it and is faded in or out over it.
     */
    private ImageView bgMainView;
    private ImageView bgSubView;

    /**
     * Registered in onStart and unregistered in onStop. It branches on which extra the broadcast
     * carries: JUST_UPDATE_UI means a new song has started, the PLAY_PAUSE extra means the play
     * state changed, UP_DATE_NOWACTIVITY_UI means repeat or shuffle changed, and anything else
     * refreshes the song text and art only. Every path then reschedules the visualizer. A
     * NullPointerException anywhere skips the rest of the handling, including that reschedule.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    {
                        try {
                            // The new song's duration sets the seek bar max in seconds and the
                            // total-time text in milliseconds, and progress restarts at 0.
                            // Failures here are caught separately, so the icon, art and info
                            // updates below still run.
                            seekBar.setMax((int)app.getMusicService().getMediaPlayer().getDuration() / 1000);
                            seekBar.setProgress(0);
                            durationTotalText.setText(Common.formatTime((int)app.getMusicService().getMediaPlayer().getDuration()));
                            if (queueSheet != null) {
                                queueSheet.getQueueAdapter().notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Restarts the one-second position ticks that move the seek bar from 0.
                    handler.post(progressUpdater);
                    playPauseView.setImageResource(R.drawable.music_pause);
                    // Only the seek to the start is guarded by isReady(); the service calls above
                    // rely on the surrounding try.
                    if (app.isReady()) {
                        app.getMusicService().getMediaPlayer().seekTo(0);
                    }

                    // Redraws the cover, then the favorite icon for the new song, then the title,
                    // artist and blurred background.
                    loadAlbumArt();
                    updateFavoriteIcon();
                    refreshSongInfo();

                } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    if (app.isReady()) {
                        // The icon follows the service's actual playing state, not any value
                        // carried in the extra. Pausing also stops the progress ticks so the seek
                        // bar freezes.
                        if (app.getMusicService().isPlaying()) {
                            playPauseView.setImageResource(R.drawable.music_pause);
                            handler.post(progressUpdater);

                        } else {
                            playPauseView.setImageResource(R.drawable.music_play);
                            handler.removeCallbacks(progressUpdater);

                        }
                    }


                } else if (intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                    // Redraws both mode icons and the repeat-count row from Preferences.
                    updateRepeatIcon();
                    updateShuffleIcon();
                    updateRepeatLayout();


                } else {
                    refreshSongInfo();
                }
                scheduleWaveVisualizer();

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Refresh UI fully
     */
    private void refreshUi() {
        // Draws the stored state, with both values in milliseconds. For example, a stored total of
        // 185000 and current of 62000 give a seek bar max of 185 and progress of 62, and the two
        // time texts come from Common.formatTime.
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLayout();
        updateFavoriteIcon();
        durationTotalText.setText(Common.formatTime(Preferences.getInstance()
                .getInt(SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatTime(Preferences.getInstance()
                .getInt(SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance()
                .getInt(SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance()
                .getInt(SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * Same steps as refreshUi. onResume calls it while the service is playing, and progressUpdater
     * then replaces the stored current position once per second.
     */
    private void refreshUiPlaying() {
        updateRepeatIcon();
        updateShuffleIcon();
        updateRepeatLayout();
        updateFavoriteIcon();
        durationTotalText.setText(Common.formatTime(Preferences.getInstance()
                .getInt(SONG_TOTAL_SEEK_DURATION, 0)));
        currentTimeText.setText(Common.formatTime(Preferences.getInstance()
                .getInt(SONG_CURRENT_SEEK_DURATION, 0)));
        seekBar.setMax(Preferences.getInstance()
                .getInt(SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        seekBar.setProgress(Preferences.getInstance()
                .getInt(SONG_CURRENT_SEEK_DURATION, 0) / 1000);
    }

    /**
     * Load the cover of the current song into the song image
     */
    private void loadAlbumArt() {
        // Takes the song from the service, so it is only usable when the service exists; its one
        // caller is the JUST_UPDATE_UI broadcast.
        currentSong = app.getMusicService().getCurrentSong();
        Uri albumArtUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
        Picasso.get().load(albumArtUri).into(songImage);
        try {
            // This request carries a callback, and on failure the image is replaced with
            // R.drawable.def1.
            Picasso.get().load(albumArtUri).into(songImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    songImage.setImageResource(R.drawable.def1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows R.drawable.favorite_no when the database reports the current song as a favorite, and
     * favorite_yes otherwise; bindTouchAnim uses the same mapping after a toggle. With no service
     * or song, the NullPointerException is swallowed and the icon stays as it was.
     */
    private void updateFavoriteIcon() {
        try {
            if (app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().id)) {
                favoriteView.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteView.setImageResource(R.drawable.favorite_yes);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide seekbar indicator.
     */
    private void hideSeekIndicator() {
        // Triggered through hideIndicatorTask one second after a seek drag ends. The next drag
        // start cancels that pending task and sets the card visible again.
        final ScaleAnimator scaleAnimator = new ScaleAnimator(seekIndicator, 300L, 0.9F, 0.0F, null);
        scaleAnimator.start();
    }

    /**
     * Refresh details of the current song
     * - Bitmap and blurred background based on bitmap
     * - Song name & artist
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshSongInfo() {
        // Without a ready service, the offline branch reads the stored queue and position on a
        // background thread and sets the title and artist afterwards. With a service, the text is
        // set at once and a background load runs only for a new album. Each finished task hands
        // its bitmap to crossFadeBackground.
        if (!app.isReady()) {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int position;
                    int radius = 3;
                    float scale = 0.04f;

                    protected Bitmap doInBackground(Void... params) {
                        try {
                            // queue, position, currentSong and currentAlbumId are all written from
                            // the background thread. onPostExecute then reads currentSong on the
                            // main thread.
                            queue = app.getMusicDatabase().getQueue();
                            position = Preferences.getInstance().getInt(CURRENT_SONG_POSITION, 0);


                            // An out-of-range stored position throws here. The catch absorbs it,
                            // currentSong keeps its previous value and the task returns null.
                            currentSong = queue.get(position);
                            // currentAlbumId holds the last album id. The art is
                            // reloaded and blurred only when the album changes, and null is
                            // returned otherwise.
                            if (currentAlbumId != currentSong.albumId) {
                                currentAlbumId = currentSong.albumId;


                                Uri albumArtUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                                Bitmap bitmap = null;


                                // Decodes the full cover synchronously; this is why it runs in
                                // doInBackground.
                                bitmap = MediaStore.Images.Media.getBitmap(
                                        getApplicationContext().getContentResolver(),
                                        albumArtUri);
                                // Blurs at scale 0.04 with radius 3. Any failure, such as
                                // missing art, yields null, and the crossfade then shows
                                // R.color.main_color_ss.
                                return BitmapBlur.blur(bitmap, scale, radius);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // Views are touched only here, on the main thread.
                        if (currentSong != null) {
                            songNameView.setText(currentSong.title);
                            artistNameView.setText(currentSong.artist);
                        }
                        // This is also null when the album did not change, because doInBackground
                        // returns null for that case too.
                        albumArt = bitmap;

                        // Each completion flips useBgMain, so successive refreshes alternate
                        // between the fade-in and the fade-out step.
                        crossFadeBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With a live service the title and artist are set at once on the main thread, without
            // waiting for the art.
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                songNameView.setText(currentSong.title);
                artistNameView.setText(currentSong.artist);
            }
            // Same album-change check as the offline branch: the art is reloaded only for a new
            // album.
            if (currentSong != null && currentAlbumId != currentSong.albumId) {
                // Updated before the task starts, so another refresh for the same album while the
                // load is in flight starts no second load.
                currentAlbumId = currentSong.albumId;
                new AsyncTask<Void, Void, Bitmap>() {
                    int radius = 3;
                    float scale = 0.04f;
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap;

                        {
                            Uri albumArtUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(
                                        getApplicationContext().getContentResolver(),
                                        albumArtUri);
                                return BitmapBlur.blur(bitmap, scale, radius);

                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }

                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        albumArt = bitmap;

                        crossFadeBackground();
                    }
                }.execute();
            }

        }
    }

    /**
     * Crossfade background
     */
    public void crossFadeBackground() {
        // Two-layer crossfade. When useBgMain is true, bgSubView gets the new cover and fades in
        // over bgMainView. Otherwise bgMainView gets the cover and bgSubView fades out to reveal
        // it. Example: the first call fades in the sub layer, the second loads the main layer and
        // hides the sub layer, and the third fades in the sub layer again. removeCallbacks before
        // post keeps at most one pending copy of each step.
        if (useBgMain) {
            useBgMain = false;
            handler.removeCallbacks(bgSubFadeIn);
            handler.post(bgSubFadeIn);
        } else {
            useBgMain = true;
            handler.removeCallbacks(bgCrossFade);
            handler.post(bgCrossFade);
        }
    }

    Runnable bgSubFadeIn = new Runnable() {
        public void run() {

            // A null cover paints main_color_ss as the sub layer's background and still fades it
            // in.
            if (albumArt == null) {
                bgFirstRun = false;
                bgSubView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (bgFirstRun) {
                    bgFirstRun = false;
                    bgSubView.setImageBitmap(albumArt);

                    bgSubView.setVisibility(View.VISIBLE);
                    return;
                }
                // Any colour filter is cleared before the new cover is set.
                bgSubView.clearColorFilter();
                bgSubView.setImageBitmap(albumArt);
            }

            bgSubView.setVisibility(View.VISIBLE);


            Animation fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);

            bgSubView.startAnimation(fadeInAnimation);
        }
    };

    /**
     * Counterpart of bgSubFadeIn. bgMainView receives the cover, or main_color_ss when there is
     * none, and bgSubView fades out above it.
     */
    Runnable bgCrossFade = new Runnable() {
        public void run() {

            if (albumArt == null) {
                bgFirstRun = false;
                bgMainView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));


                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden after the fade so the next bgSubFadeIn starts from an invisible
                        // layer.
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bgSubView.startAnimation(fadeOutAnimation);
            } else {
                bgMainView.clearColorFilter();
                bgMainView.setImageBitmap(albumArt);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bgSubView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSubView.startAnimation(fadeOutAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    @Override
    public void onBackPressed() {
        // The ad is shown first, then the default back handling closes the activity. The vertical
        // swipe in onCreate also comes through here.
        adManager.show();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.now_list:
                // A new sheet is built on every tap with the current blurred art, which may be
                // null.
                queueSheet = new QueueBottomSheet(albumArt);
                queueSheet.show(getSupportFragmentManager(), "BOTTOM_SHEET");
                break;
            case R.id.back_button:
                finish();
                break;

        }

    }

    /**
     * On create
     * - Setup UI sections
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate and setContentView to affect inflated views.
        // Values 1 and 3 both select NowTheme, 2 selects AppThemeDay, and 0 or any other value
        // keeps the default theme.
        switch (SettingsStore.getInt(this, "THEME_COLOR_MODE")) {
            case 0:
                break;
            case 1:
                setTheme(R.style.NowTheme);
                break;
            case 2:
                setTheme(R.style.AppThemeDay);
                break;
            case 3:
                setTheme(R.style.NowTheme);
                break;
        }
        super.onCreate(savedInstanceState);


        // Lets the layout extend under the system bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
        setContentView(R.layout.activity_now_ssms);

        // Get reference to main global application
        app = (Common) getApplicationContext();
        // The no-argument constructor binds to the calling thread's Looper, here the main thread.
        handler = new Handler();

        //Setup Queue
        if (app.isReady()) {
            // The live service queue when ready, otherwise the copy stored in the database.
            initialQueue = app.getMusicService().getQueue();
        } else {
            initialQueue = app.getMusicDatabase().getQueue();

        }

        // Set up views and objects used in 'now playing'
        bgMainView = (ImageView) findViewById(R.id.bg_main);
        bgSubView = (ImageView) findViewById(R.id.bg_sub);
        waveVisualizer = (MusicVisualizerWave) findViewById(R.id.wave_visua_wave);

        songNameView = (TextView) findViewById(R.id.song_name);
        artistNameView = (TextView) findViewById(R.id.sub_name);


        ConstraintLayout controlHeader = findViewById(R.id.now_playing_controls_header_parent);

        // The layout draws under the navigation bar because of FLAG_LAYOUT_NO_LIMITS, so this
        // bottom margin keeps the controls above it.
        int margin = DisplayUtils.getNavigationBarHeight(this);

        ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams) controlHeader.getLayoutParams();
        l.setMargins(0, 0, 0, margin);
        controlHeader.setLayoutParams(l);


        // The square cover card takes the smaller of half the real screen height minus 100dp and
        // the full width minus 100dp, with a floor of 200dp. Example: at 1080x2340 px with 100dp =
        // 275 px, the candidates are 895 and 805, so the side is 805, which is above the 550 px
        // floor.
        int maxHeightCard = ((DisplayUtils.getRealScreenSize(getApplicationContext()).y / 2) - DisplayUtils.dpToPx(getApplicationContext(), 100.0F));
        int maxWidthCard = (DisplayUtils.getRealScreenSize(getApplicationContext()).x) - DisplayUtils.dpToPx(getApplicationContext(), 100.0F);

        if (maxHeightCard > maxWidthCard) {
            maxHeightCard = maxWidthCard;
        }
        if (maxHeightCard < DisplayUtils.dpToPx(getApplicationContext(), 200.0F)) {
            maxHeightCard = DisplayUtils.dpToPx(getApplicationContext(), 200.0F);
        }

        CardView cardView = (CardView) findViewById(R.id.card_img);
        ConstraintLayout.LayoutParams cardViewLayoutParams = (ConstraintLayout.LayoutParams) cardView.getLayoutParams();
        cardViewLayoutParams.width = maxHeightCard;
        cardViewLayoutParams.height = maxHeightCard;
        cardView.setLayoutParams(cardViewLayoutParams);

        songImage = (ImageView) findViewById(R.id.img_song);

        try {
            // Get artwork Uri
            supportPostponeEnterTransition();
            Bundle bundle = getIntent().getExtras();
            String songImageUri = bundle.getString("EXTRA_IMAGE_URI");
            songNameView.setText(bundle.getString("EXTRA_SONG_NAME"));
            artistNameView.setText(bundle.getString("EXTRA_ARTIST"));

            // View.setTransitionName exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String imageTransitionName = bundle.getString("EXTRA_IMAGE_TRANSITION_NAME");
                songImage.setTransitionName(imageTransitionName);
            }

           // supportStartPostponedEnterTransition runs on both success and failure, so the
           // postponed transition is not held up by a missing image.
           Picasso.get().load(songImageUri).noFade()
                    .into(songImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            supportStartPostponedEnterTransition();
                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(R.drawable.def2).noFade()
                                    .into(songImage);
                            supportStartPostponedEnterTransition();
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup UI behavior of "Song queue" button
        nowListButton = (ImageView) findViewById(R.id.now_list);
        // Handled by this activity's onClick, which opens the queue sheet.
        nowListButton.setOnClickListener(this);

        // Setup UI behavior of "Play/pause" button
        playPauseView = (ImageView) findViewById(R.id.playPauseButton);

        // Setup UI behavior of "Next" button
        nextView = (ImageView) findViewById(R.id.nextButton);

        // Setup UI behavior of "Previous" button
        previousView = (ImageView) findViewById(R.id.previousButton);

        // Setup UI behavior of "Shuffle" button
        shuffleView = (ImageView) findViewById(R.id.shuffleButton);
        shuffleView.setOnClickListener(shuffleClick);

        // Setup UI behavior of "Repeat" button
        repeatView = (ImageView) findViewById(R.id.repeatButton);
        repeatView.setOnClickListener(repeatClick);
        // Next, previous and play/pause get no click listener here; PlayerButtons binds their
        // touch handling with a key string.
        PlayerButtons.bindControlTouch(nextView, this, "next");
        PlayerButtons.bindControlTouch(previousView, this, "previous");
        PlayerButtons.bindControlTouch(playPauseView, this, "playpause");

        // Setup SeekBar indicator
        seekIndicator = (CardView) findViewById(R.id.seekbarIndicatorParent);
        seekIndicatorText = (TextView) findViewById(R.id.seekbarIndicatorText);

        // Setup UI behavior of "Seekbar"
        seekBar = (SeekBar) findViewById(R.id.nowPlayingSeekBar);
        seekBar.setOnSeekBarChangeListener(seekListener);

        // Setup current time text view
        currentTimeText = (TextView) findViewById(R.id.duration_text_now);

        // Setup total time text view
        durationTotalText = (TextView) findViewById(R.id.duration_text_now_sum);

        favoriteView = (ImageView) findViewById(R.id.favorite_song);
        sleepView = (ImageView) findViewById(R.id.now_sleep);
        eqView = (ImageView) findViewById(R.id.now_eq);

        // These three act on touch release inside bindTouchAnim, not through click listeners.
        bindTouchAnim(favoriteView);
        bindTouchAnim(sleepView);
        bindTouchAnim(eqView);

        // Setup overflow button
        overflowView = (ImageView) findViewById(R.id.now_playing_overflow_icon);
        overflowView.setOnClickListener(overflowClick);
        // Built once and reused; overflowClick only shows it.
        overflowMenu = new PopupMenu(NowActivity.this, overflowView, Gravity.RIGHT);
        overflowMenu.getMenuInflater().inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        overflowMenu.setOnMenuItemClickListener(overflowItemListener);

        // A vertical swipe over the whole screen closes it. The distance between the down and up
        // points is compared in either direction against 60dp. Example: at 3 px per dp, a finger
        // travelling more than 180 px up or down calls onBackPressed. Returning true consumes
        // every event on this view.
        findViewById(R.id.set_touch).setOnTouchListener(new View.OnTouchListener() {


            // Variables to hold the y coordinates of the touch event
            float startY, deltaY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_UP:

                        deltaY = event.getY();

                        if (Math.abs(deltaY - startY) > DisplayUtils.dpToPx(getApplicationContext(), 60.0F)) {
                            onBackPressed();
                        }
                        break;
                }
                return true;
            }

        });
    }

    @Override
    public void onDestroy() {
        // Removing the sleep countdown keeps it from firing after the activity is gone.
        super.onDestroy();
        // The sleep countdown is cancelled here; progressUpdater is stopped in onStop.
        handler.removeCallbacks(sleepCountdown);
    }

    @Override
    protected void onResume() {
        // Redraws the song info and reschedules the visualizer, then follows the actual play
        // state: ticking progress with the pause icon while playing, otherwise the play icon and
        // the stored positions. With no service at all, the stored state is shown as paused.
        super.onResume();
        refreshSongInfo();
        scheduleWaveVisualizer();
        if (app.isReady()) {
            if (app.getMusicService().isPlaying()) {
                playPauseView.setImageResource(R.drawable.music_pause);
                handler.post(progressUpdater);
                refreshUiPlaying();


            } else {
                playPauseView.setImageResource(R.drawable.music_play);
                handler.removeCallbacks(progressUpdater);
                refreshUi();
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            playPauseView.setImageResource(R.drawable.music_play);
            refreshUi();
        }
    }

    public void onStart() {
        super.onStart();

        // One action covers all updates; the receiver tells the cases apart by the extras inside.
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        registerReceiver(updateReceiver, filter);
        adManager.init(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(updateReceiver);
        // onResume posts it again while the song plays.
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Waits a little bit then starts or stops the wave visualizer
     */
    private void scheduleWaveVisualizer() {
        // Uses a new main-thread Handler rather than the shared one, so these delayed checks are
        // never cancelled. After one second the wave is shown while playing and stopped otherwise;
        // without a ready service nothing changes.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (app.isReady()) {
                    if (app.getMusicService().isPlaying()) {
                        waveVisualizer.setVisibility(View.VISIBLE);
                        waveVisualizer.startFadeIn();
                    } else {
                        waveVisualizer.stopAnimating();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Updates the play repeat button icon to show the correct icon based on
     * its current state
     */
    public void updateRepeatIcon() {

        // Mode 0 shows now_repeat, mode 1 shows now_repeat_on, and modes 2 and 3 both show
        // now_repeat_one. Any other stored value leaves the icon unchanged.
        if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 0) {
            repeatView.setImageResource(R.drawable.now_repeat);
        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 2) {
            repeatView.setImageResource(R.drawable.now_repeat_one);

        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 1) {
            repeatView.setImageResource(R.drawable.now_repeat_on);

        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 3) {
            repeatView.setImageResource(R.drawable.now_repeat_one);

        }
    }

    public void updateRepeatLayout() {
        // The count row is shown only when NEED_COUNT is set and repeat mode is not 0. Example:
        // mode 2 with a count of 3 reads "Repeat one: 3(times)". setChecked runs before the
        // listener is replaced; if an older listener is attached, it sees true, which
        // onRepeatCountToggled ignores.
        LinearLayout repeat = (LinearLayout) findViewById(R.id.repeat_layout);
        boolean needC = Preferences.getInstance().getBoolean(NEED_COUNT, false);
        if ((needC) && (Preferences.getInstance().getInt(REPEAT_MODE, 0) != 0)) {
            repeat.setAlpha(1f);
            repeat.setVisibility(View.VISIBLE);
            TextView countR = (TextView) findViewById(R.id.title_repeat);
            int repeatMode = Preferences.getInstance().getInt(REPEAT_MODE, 0);
            int repeatCount = Preferences.getInstance().getInt(REPEAT_COUNT, 0);

            if (repeatMode == 1) {
                countR.setText("Repeat playlist: " + repeatCount + "(times)");
            } else if (repeatMode == 2) {
                countR.setText("Repeat one: " + repeatCount + "(times)");
            } else if (repeatMode == 3) {
                countR.setText("Repeat AB: " + repeatCount + "(times)");
            }

            SwitchCompat onOff = (SwitchCompat) findViewById(R.id.on_off_repeat);
            onOff.setChecked(true);
            onOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onRepeatCountToggled(repeat, buttonView, isChecked);
            });
        } else {
            repeat.setVisibility(View.GONE);
        }
    }

    public void showSleepTimerDialog() {
        // A timer already running in MainService opens the countdown dialog; otherwise the dialog
        // for setting a new time in minutes opens.
        if (MainService.remainingPauseSeconds > 0) {
            handler.removeCallbacks(sleepCountdown);
            // Removing first leaves a single countdown chain, which restarts from the service's
            // remaining seconds.
            sleepTimerSeconds = MainService.remainingPauseSeconds;

            handler.post(sleepCountdown);


            View stopView = getLayoutInflater().inflate(R.layout.dialog_timer, null);

            // One variable is reused for three layouts: the setter is hidden, the countdown is
            // shown and the service buttons are hidden.
            LinearLayout setTime = (LinearLayout) stopView.findViewById(R.id.settime_layout);
            setTime.setVisibility(View.GONE);
            setTime = (LinearLayout) stopView.findViewById(R.id.time_count_layout);
            setTime.setVisibility(View.VISIBLE);
            setTime = (LinearLayout) stopView.findViewById(R.id.button_on_service);
            setTime.setVisibility(View.GONE);

            timerText = (TextView) stopView.findViewById(R.id.text_view_timer_dialog);

            new AlertDialog.Builder(this)
                    .setView(stopView)
                    .setPositiveButton(R.string.stop, (dialog, which) -> {
                        // AlertDialog buttons dismiss the dialog by default, so cancelSleepTimer
                        // does not dismiss it itself.
                        cancelSleepTimer(dialog, which);
                    }).setNegativeButton(android.R.string.no, (dialog, which) -> {
                dismissDialog(dialog, which);
            })
                    .show();


        }else{
            View setTimer = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);


            // Progress is read as minutes, both for the title and in startSleepTimer.
            SeekBar seekBarSetTimer = (SeekBar) setTimer.findViewById(R.id.seekbar_set_time_sleep);
            final TextView title = (TextView) setTimer.findViewById(R.id.title);

            seekBarSetTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    title.setText("Set time pause: " + progress + " min");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            new AlertDialog.Builder(this)
                    .setView(setTimer).setPositiveButton(R.string.ok, (dialog, which) -> {
                startSleepTimer(seekBarSetTimer, dialog, which);
            }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                dismissDialog(dialog, which);
            })
                    .show();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void startSleepTimer(SeekBar seekBarSetTimer, DialogInterface dialog, int which) {
        int progress = seekBarSetTimer.getProgress();
        // Minutes become seconds; for example, 15 on the seek bar gives 900. The service is sent
        // the value even when it is 0.
        sleepTimerSeconds = progress * 60;
        // A time of 0 sets no timer (MainService treats it the same way).
        if (sleepTimerSeconds > 0) {
            handler.post(sleepCountdown);
        }
        Intent setTimePause = new Intent(this, MainService.class);
        setTimePause.setAction("SET_TIME_PAUSE");
        setTimePause.putExtra("INTENT_SET_TIME", sleepTimerSeconds);

        startService(setTimePause);
        dialog.dismiss();


    }

    /**
     * Stops the local countdown and sends -1 as the time to MainService.
     */
    private void cancelSleepTimer(DialogInterface dialog, int which) {
        handler.removeCallbacks(sleepCountdown);

        sleepTimerSeconds = 0;
        Intent setTimePause = new Intent(this, MainService.class);
        setTimePause.setAction("SET_TIME_PAUSE");
        setTimePause.putExtra("INTENT_SET_TIME", -1);
        startService(setTimePause);
    }

    /**
     * Only switching the row off has an effect: the count flag and repeat mode are cleared, the
     * icon and MainService are updated, and the row fades out over 500 ms before being removed.
     * Switching it on does nothing.
     */
    private void onRepeatCountToggled(LinearLayout repeat, CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) {
            Preferences.getInstance().putBoolean(NEED_COUNT, false);
            Preferences.getInstance().putInt(REPEAT_MODE, 0);
            updateRepeatIcon();
            Intent setNeedCount = new Intent(getApplicationContext(), MainService.class);
            setNeedCount.setAction("UP_DATE_SV_UI");
            startService(setNeedCount);
            repeat.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    repeat.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Press scales the view to 1.2 in 70 ms; release scales it back to 1 in 400 ms with the damped
     * interpolator. The action for the view's id then runs on every ACTION_UP, wherever the finger
     * is lifted.
     */
    private void bindTouchAnim(View view) {
        Interpolator interpolator = new DampedOscillatorInterpolator();
        view.setOnTouchListener(new View.OnTouchListener() {

            // Variables to hold the time and the x and y coordinates of the touch event
            long downTime;
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(interpolator);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: { {
                        v.animate().scaleX(1).scaleY(1).setDuration(400).setInterpolator(interpolator);

                        switch (v.getId()) {
                            case R.id.favorite_song: {
                                try {
                                    // The toggle happens first and the database is then re-read,
                                    // so the icon and the is_love value sent to MainService show
                                    // the stored result, not a guess.
                                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());
                                    boolean isLove = true;
                                    if (app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().id)) {
                                        favoriteView.setImageResource(R.drawable.favorite_no);
                                        isLove = true;
                                    } else {
                                        favoriteView.setImageResource(R.drawable.favorite_yes);
                                        isLove = false;
                                    }

                                    Intent updateFavorite = new Intent(getApplicationContext(), MainService.class);
                                    updateFavorite.setAction("UPDATE_FAVORITE_UI");
                                    updateFavorite.putExtra("is_love", isLove);
                                    startService(updateFavorite);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            }

                            case R.id.now_sleep: {
                                showSleepTimerDialog();
                                break;

                            }

                            case R.id.now_eq: {
                                Intent eqIntent = new Intent(getApplicationContext(), EqualizerActivity.class);
                                startActivity(eqIntent);
                                break;
                            }
                        }
                    }
                        return true;
                    }
                }
                return true;
            }

        });


    }

    /**
     * Any manual repeat change drops the count flag first, so updateRepeatLayout hides the count
     * row before the mode is changed.
     */
    private void onRepeatClicked(View view) {
        Preferences.getInstance().putBoolean(NEED_COUNT, false);

        updateRepeatLayout();

        // Clicks cycle 0 to 1 to 2 and back to 0. Leaving mode 2 also tells MusicService to stop
        // looping. Mode 3 (A-B) is cleared straight to 0; the service, when it runs, drops its A-B
        // points.
        if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 0) {
            Preferences.getInstance().putInt(REPEAT_MODE, 1);
        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 1) {
            Preferences.getInstance().putInt(REPEAT_MODE, 2);
        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 2) {
            Preferences.getInstance().putInt(REPEAT_MODE, 0);
            // TURNOFF_LOOP goes to MusicService, while the UI refresh below goes to MainService.
            Intent turnOff = new Intent(getApplicationContext(), MusicService.class);
            turnOff.setAction("TURNOFF_LOOP");
            startService(turnOff);
        } else if (Preferences.getInstance().getInt(REPEAT_MODE, 0) == 3) {
            if (app.isReady()) {
                app.getMusicService().resetRepeat();
            }
            Preferences.getInstance().putInt(REPEAT_MODE, 0);

        }
        // The icon is redrawn from the new mode and MainService is told to refresh its own
        // display.
        updateRepeatIcon();
        Intent setNeedCount = new Intent(getApplicationContext(), MainService.class);
        setNeedCount.setAction("UP_DATE_SV_UI");
        startService(setNeedCount);


    }

    /**
     * Seconds left on the local countdown. It is set by the dialog handlers, decremented by
     * sleepCountdown and zeroed on cancel.
     */
    private int sleepTimerSeconds;

    private Runnable sleepCountdown = new Runnable() {
        @Override
        public void run() {
            // Ticks down once per second. Pause and the toast fire only on the exact tick that
            // reaches 0, so it is started only for a time above 0.
            sleepTimerSeconds -= 1;
            if (timerText != null) {
                // Example: started at 60 with no delay, the first run shows 59 at once, and the
                // tick that reaches 0 comes about 59 seconds later.
                timerText.setText(TimeFormatter.formatDuration(getApplicationContext(), sleepTimerSeconds));
            }
            // Posted before the zero check, so the removeCallbacks at 0 is what ends the chain.
            handler.postDelayed(this, 1000);
            if (sleepTimerSeconds == 0) {
                if (app.isReady()) {
                    // Playback is paused only through a ready service, but the toast appears
                    // either way.
                    app.getPlaybackHandler().pause();
                }
                Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };


    /**
     * Update shuffle buttons's state
     */
    private void updateShuffleIcon() {
        // Mode 0 shows shuffle_all_icon; any other stored value shows now_shuff_on.
        if (Preferences.getInstance().getInt(SHUFFLE_MODE, 0) == 0) {
            shuffleView.setImageResource(R.drawable.shuffle_all_icon);
        } else {
            shuffleView.setImageResource(R.drawable.now_shuff_on);
        }
    }

    /**
     * OnClick behavior for the shuffle button
     */
    View.OnClickListener shuffleClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The stored mode always flips. The live queue is shuffled or unshuffled only when the
            // service is ready, and MainService is then told to refresh.
            if (Preferences.getInstance().getInt(SHUFFLE_MODE, 0) == 0) {
                if (app.isReady()) {
                    app.getMusicService().shuffle();
                }
                Preferences.getInstance().putInt(SHUFFLE_MODE, 1);
            } else {
                if (app.isReady()) {
                    app.getMusicService().disableShuffle();
                }
                Preferences.getInstance().putInt(SHUFFLE_MODE, 0);
            }
            updateShuffleIcon();
            Intent updateServiceUi = new Intent(getApplicationContext(), MainService.class);
            updateServiceUi.setAction("UP_DATE_SV_UI");
            startService(updateServiceUi);
        }
    };

    /**
     * OnClick behavior for the repeat button
     */
    View.OnClickListener repeatClick = view -> {
        onRepeatClicked(view);
    };

    /**
     * Updates the progress time as the song plays
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                long currentPosition = app.getMusicService()
                        .getMediaPlayer().getCurrentPosition();
                Log.d("currentPosition", " = " + currentPosition);
                seekBar.setProgress((int) currentPosition / 1000);
                currentTimeText.setText(Common.formatTime((int) currentPosition));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Hide the seekIndicator after it's no longer needed
     */
    private Runnable hideIndicatorTask = () -> {
        hideSeekIndicator();
    };


    /**
     * OnSeekbarChanged behavior for the seekbar
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                // Each change, including those from progressUpdater, resets the max to the
                // duration in seconds. Only user drags update the indicator, with seconds
                // converted back to milliseconds; for example, 75 becomes 75000 before formatting.
                if (app.getMusicService().isPrepared()) {

                    seekBar.setMax((int) app.getMusicService().getMediaPlayer().getDuration() / 1000);

                    if (fromUser) {
                        seekIndicatorText.setText(Common.formatTime(seekBar.getProgress() * 1000));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacks(hideIndicatorTask);
            seekIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seconds are converted to milliseconds for the player; for example, progress 75 seeks
            // to 75000 ms.
            int progress = seekBar.getProgress();
            if (app.isReady()) {
                app.getMusicService()
                        .getMediaPlayer().seekTo(progress * 1000);
            } else {
                // Without a service, the position is stored in milliseconds, as refreshUi and
                // the service read it.
                Preferences.getInstance().putInt(SONG_CURRENT_SEEK_DURATION, progress * 1000);
                currentTimeText.setText(Common.formatTime(progress * 1000));
            }
            handler.postDelayed(hideIndicatorTask, 1000);
        }
    };
    //Popup overflow menu
    private PopupMenu.OnMenuItemClickListener overflowItemListener = new PopupMenu.OnMenuItemClickListener() {
        // The album item opens AlbumActivity with the current song's album details and cover URI.
        // The artist item opens ActivityCommon with the artist name, ArtistAdapter.callFromClass
        // and the artist id as text. The custom repeat item shows the A-B dialog only with a ready
        // service and shows a toast otherwise. Every path returns false.
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            try {
                switch (menuItem.getItemId()) {
                    case R.id.go_to_this_album:
                        Intent albumIntent = new Intent(getApplicationContext(), AlbumActivity.class);
                        albumIntent.putExtra("EXTRA_ALBUM_ID", currentSong.albumId);
                        albumIntent.putExtra("EXTRA_ALBUM_NAME", currentSong.album);
                        albumIntent.putExtra("EXTRA_ALBUM_ARTIST", currentSong.artist);
                        albumIntent.putExtra("EXTRA_IMAGE_URI", TimeFormatter.getAlbumArtUri(currentSong.albumId).toString());
                        // Needed because the activity is started from the application context.
                        albumIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        NowActivity.this.startActivity(albumIntent);
                        break;

                    case R.id.go_to_this_artist:
                        Intent artistIntent = new Intent(getApplicationContext(), ActivityCommon.class);
                        artistIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        artistIntent.putExtra("TITLE_FRAGMENT", currentSong.artist);
                        artistIntent.putExtra("CALL_FROM_CLASS", ArtistAdapter.callFromClass);
                        artistIntent.putExtra("ADAPTER_VALUE", String.valueOf(currentSong.artistId));
                        NowActivity.this.startActivity(artistIntent);
                        break;

                    case R.id.custom_repeat: {
                        try {
                            if (app.isReady()) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                CustomRepeatDialog customRepeatDialog = new CustomRepeatDialog();
                                customRepeatDialog.show(transaction, "repeatCustomDialog");
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    default:
                        return false;
                }
            } catch (Exception x) {
                x.printStackTrace();
            }

            return false;
        }
    };

    //Show popup menu
    private View.OnClickListener overflowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the menu built and inflated once in onCreate.
            overflowMenu.show();
        }
    };
}
