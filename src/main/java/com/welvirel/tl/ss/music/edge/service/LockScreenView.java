/*
 * Full-screen lock view that hosts a two-page ViewPager and keeps its info page in step with
 * playback. initViews registers uiReceiver, installs the adapter and depth transformer and opens
 * on page 1, which the adapter builds through inflateLockPage. refreshNowPlaying gathers track
 * data off the main thread and hands it to updateTrackInfo, and uiReceiver can trigger it again.
 * The clockRunning flag is shared by ClockTask, resumeClock and the page listener, which stops the
 * clock after the lock is hidden.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.edge.model.DampedOscillatorInterpolator;
import com.welvirel.tl.ss.music.edge.model.PlayerButtons;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Lock screen with two pages: page 0 is an empty swipe target and page 1 holds the clock, track
 * info and controls. Settling the pager idle on page 0 asks MainService to hide the lock.
 */
public class LockScreenView extends RelativeLayout {
    View rootView;
    ConstraintLayout bgContainer;
    /**
     * Page 1's container, set in inflateLockPage; it and the views found there stay null until the
     * pager instantiates page 1.
     */
    View pagePanel;
    ViewPager viewPager;

    TextView timeText;
    TextView dateText;

    TextView songText;
    TextView artistText;
    /**
     * A view inside page 1 rather than a window; it is hidden at inflation and shown by the time
     * pause button.
     */
    SetTimePauseDialog timePauseDialog;

    ImageView backgroundView;
    PageChangeListener pageListener;

    private ImageButton previousButton;
    private ImageButton nextButton;
    private ImageView playPauseView;
    private ImageView timePauseView;
    private ImageView favoriteView;

    private Common app;
    /**
     * Shared stop flag: each ClockTask constructor sets it, the page listener clears it after a
     * hide, and resumeClock starts a task only while it is false.
     */
    boolean clockRunning = true;

    public LockScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }


    public LockScreenView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Press scales the view to 1.2 in 70 ms, release scales it back over 400 ms, both through the
     * damped oscillator interpolator, and the view's action runs on release.
     */
    private void bindTouchAnimation(final View view) {
        final Interpolator interpolator = new DampedOscillatorInterpolator();
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            long pressTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        view.animate().scaleX(1.2f).scaleY(1.2f)
                                .setDuration(70).setInterpolator(interpolator);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1f).scaleY(1f)
                                .setDuration(400).setInterpolator(interpolator);
                        // Dispatch is by view id, so only the time pause and favorite views do
                        // anything here; other ids just animate.
                        switch (v.getId()) {
                            case R.id.time_pause_lock:
                                timePauseDialog.show();
                                break;
                            case R.id.favorite_lock:
                                try {
                                    // Toggle first, then read the stored state back, so the icon
                                    // and the is_love extra follow the database; a missing current
                                    // song throws and is only printed.
                                    app.getMusicDatabase().toggleFavorite(app.getMusicService().getCurrentSong());

                                    boolean isFavorite;
                                    if (app.getMusicDatabase().isFavorite(app.
                                            getMusicService().getCurrentSong().id)) {

                                        favoriteView.setImageResource(R.drawable.favorite_no);
                                        isFavorite = true;
                                    } else {
                                        favoriteView.setImageResource(R.drawable.favorite_yes);
                                        isFavorite = false;
                                    }

                                    // The new state goes to MainService under the
                                    // UPDATE_FAVORITE_UI action, started through the application
                                    // context.
                                    Intent i = new Intent(getContext(), MainService.class);
                                    i.setAction("UPDATE_FAVORITE_UI");
                                    i.putExtra("is_love", isFavorite);
                                    getContext().getApplicationContext().startService(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        break;
                }
                // Returning true consumes every event, so the view's own click handling never runs
                // and the action fires on any ACTION_UP, even one outside the view.
                return true;
            }
        });
    }

    /**
     * Registered for the UPDATE_NOW_PLAYING_UI action only; the branch is picked by which extra
     * the intent carries. A NullPointerException, for example from page-1 views not yet found, is
     * dropped silently.
     */
    BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The pause icon is shown at once, then refreshNowPlaying re-reads the real
                // playing state and replaces it.
                if (intent.hasExtra("JUST_UPDATE_UI")) {
                    playPauseView.setImageResource(R.drawable.music_pause);
                    refreshNowPlaying();
                } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                    if (app.isReady()) {
                        if (app.getMusicService().isPlaying())
                            playPauseView.setImageResource(R.drawable.music_pause);
                        else {
                            playPauseView.setImageResource(R.drawable.music_play);
                        }
                    }
                }
            } catch (NullPointerException e) {
            }
        }
    };

    /**
     * Fills a page-1 container with the lock content, caches its views in the fields, binds the
     * controls and starts the clock; called from instantiateItem each time page 1 is created.
     */
    private void inflateLockPage(RelativeLayout parent) {

        // With a root given, inflate attaches page_lock2 to parent and returns parent itself, so
        // pagePanel is the same view instantiateItem adds to the pager.
        pagePanel = inflate(getContext(), R.layout.page_lock2, parent);

        ShimmerLayout shimmerLayout = pagePanel.
                findViewById(R.id.shimmer_text);
        shimmerLayout.startShimmerAnimation();
        timeText = (TextView) pagePanel.findViewById(R.id.time_lock);
        dateText = (TextView) pagePanel.findViewById(R.id.date_lock);

        songText = (TextView) pagePanel.findViewById(R.id.song_lock);
        // Selected state is what lets a TextView with marquee ellipsizing scroll; updateTrackInfo
        // sets it again after each text change.
        songText.setSelected(true);

        artistText = (TextView) pagePanel.findViewById(R.id.artist_lock);
        artistText.setSelected(true);



        playPauseView = (ImageView) pagePanel.findViewById(R.id.playPauseButton);
        nextButton = (ImageButton) pagePanel.findViewById(R.id.nextButton);
        previousButton = (ImageButton) pagePanel.findViewById(R.id.previousButton);


        timePauseView = (ImageView) pagePanel.findViewById(R.id.time_pause_lock);
        bindTouchAnimation(timePauseView);

        favoriteView = (ImageView) pagePanel.findViewById(R.id.favorite_lock);
        bindTouchAnimation(favoriteView);

        timePauseDialog = (SetTimePauseDialog) pagePanel.findViewById(R.id.set_time_dialog);
        timePauseDialog.hide();

        // The clock loops until clockRunning goes false, so it runs on the thread pool; on the
        // default serial executor it would block refreshNowPlaying's task, which uses execute().
        new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        PlayerButtons.bindControlTouch(nextButton, getContext().getApplicationContext(),
                "next");
        PlayerButtons.bindControlTouch(previousButton, getContext().getApplicationContext(),
                "previous");
        PlayerButtons.bindControlTouch(playPauseView, getContext().getApplicationContext(),
                "playpause");
    }

    /**
     * Runs from every constructor: builds the view tree, registers uiReceiver, sets up the pager
     * and starts the first track refresh.
     */
    private void initViews() {
        rootView = inflate(getContext(), R.layout.lockscreen_view, this);

        bgContainer = (ConstraintLayout) rootView.findViewById(R.id.bg_container);
        app = (Common) getContext().getApplicationContext();

        IntentFilter updateUIFilter = new IntentFilter();
        updateUIFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        getContext().getApplicationContext().
                registerReceiver(uiReceiver, updateUIFilter);

        backgroundView = (ImageView) rootView.findViewById(R.id.bg_lock);

        backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.def4));

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock);
        viewPager.setAdapter(null);

        pageListener = new PageChangeListener();
        viewPager.addOnPageChangeListener(pageListener);

        viewPager.setPageTransformer(false, new DepthPageTransformer());

        LockPagerAdapter adapter = new LockPagerAdapter(getContext());
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(1, true);

        refreshNowPlaying();
    }

    /**
     * Starts a fresh ClockTask only when the page listener has stopped the clock, so this call
     * never adds a second loop beside a running one.
     */
    public void resumeClock() {
        if (!clockRunning) {
            new ClockTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Applies track data on the main thread: background image, play/pause icon, favourite icon and
     * the two text lines.
     */
    public void updateTrackInfo(String albumArtUri, boolean isPlaying, String title, String artist,
                                boolean isFavorite) {
        // Universal Image Loader loads the art asynchronously; a null bitmap or a failed load
        // falls back to def4, and a cancelled load leaves the current image.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(albumArtUri, backgroundView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    backgroundView.setImageBitmap(loadedImage);

                } else {
                    backgroundView.setImageDrawable(getResources().
                            getDrawable(R.drawable.def4));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                backgroundView.setImageDrawable(getResources().
                        getDrawable(R.drawable.def4));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        if (isPlaying)
            playPauseView.setImageResource(R.drawable.music_pause);
        else
            playPauseView.setImageResource(R.drawable.music_play);
        // The heart shows the song's favourite state the way the favourite button sets it.
        if (isFavorite)
            favoriteView.setImageResource(R.drawable.favorite_no);
        else
            favoriteView.setImageResource(R.drawable.favorite_yes);
        // A null title or artist keeps the old text, but an empty string, as refreshNowPlaying
        // passes after a failed read, clears it.
        if (title != null) {
            songText.setText(title);
            songText.setSelected(true);
        }

        if (artist != null) {
            artistText.setText(artist);
            artistText.setSelected(true);
        }
    }

    /**
     * Reads from the service when app.isReady(), otherwise from the database songs and the saved
     * position (default 0). A bad index or tag read keeps the defaults: empty text, a null album
     * art uri and not favorite.
     */
    @SuppressLint("StaticFieldLeak")
    public void refreshNowPlaying() {

        new AsyncTask<Void, Void, Void>() {

            String albumArtUri;
            boolean isPlaying;
            boolean isFavorite;
            int position;
            String title = "", artist = "";
            ArrayList<Song> songs;

            @Override
            protected Void doInBackground(Void... params) {


                if (app.isReady()) {
                    isPlaying = app.getMusicService().getMediaPlayer().isPlaying();
                } else {
                    isPlaying = false;
                }

                if (app.isReady()) {
                    songs = app.getMusicService().getQueue();
                    position = app.getMusicService().getQueuePosition();
                } else {
                    songs = app.getMusicDatabase().getQueue();
                    position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                }

                try {
                    // The art uri is set before the file is read, so a failed tag read still
                    // passes it on while title and artist stay empty; position 5 in a 3-song queue
                    // throws here and leaves every default.
                    albumArtUri = TimeFormatter.getAlbumArtUri(songs.get(position).albumId).toString();
                    Song song = songs.get(position);
                    File f = new File(song.path);
                    AudioFile audioFile = AudioFileIO.read(f);
                    // A file with no tag gets an empty default one, so getFirst returns an empty
                    // title and the fallback below applies.
                    Tag tag = audioFile.getTagOrCreateAndSetDefault();

                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    // An empty tag title falls back to the service's current song, using its artist
                    // as the artist line.
                    if (title.equalsIgnoreCase("")) {
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }

                    // The favourite flag follows the service's current song, not
                    // songs.get(position), and is set last, so any earlier exception leaves it
                    // false.
                    isFavorite = app.getMusicDatabase().isFavorite(
                            app.getMusicService().getCurrentSong().id);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Any exception from updateTrackInfo, such as page-1 views still null, is printed
                // and the UI left as it was.
                try {
                    updateTrackInfo(albumArtUri, isPlaying, title, artist, isFavorite);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    // Page handle stuff
    class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // A page at or left of centre has position -1 to 0; shifting it right by that fraction
            // of its width cancels the pager's slide so it stays put, e.g. -0.3 gives translation
            // 0.3 widths and bgContainer alpha 0.3.
            int pageWidth = page.getWidth();

            if (position < -1) {
                page.setAlpha(0);

            } else if (position <= 0) {
                bgContainer.setAlpha(-position);
                page.setTranslationX(pageWidth * -position);

            } else if (position <= 1) {
                // A page right of centre fades with alpha 1.5 minus position, e.g. 0.75 at
                // position 0.75 and 0.5 at position 1, and has its translation reset.
                page.setAlpha(1.5f - position);

                page.setTranslationX(0);

            } else {
                page.setAlpha(0);

            }
        }
    }

    /**
     * Fixed two-page adapter: page 0 is a blank service_pager layout and page 1 is the same layout
     * filled by inflateLockPage.
     */
    class LockPagerAdapter extends PagerAdapter {
        Context context;

        public LockPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_UNCHANGED means notifyDataSetChanged never rebuilds a page, so
            // inflateLockPage is not rerun that way.
            return POSITION_UNCHANGED;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate a new layout from our resources
            RelativeLayout layout = (RelativeLayout) inflater.
                    inflate(R.layout.service_pager, container, false);

            if (position == 0) {
                // Add the newly created View to the ViewPager
                container.addView(layout);
                return layout;
            } else {

                // Page 1 is rebuilt from scratch each time it is instantiated, which rebinds every
                // field and starts another ClockTask; pagePanel is the same object as layout here.
                inflateLockPage(layout);

                container.addView(pagePanel);

                return pagePanel;
            }

        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == ((RelativeLayout) object);
        }
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.d("", "");

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d("", "");
            // Only an idle state on page 0 hides the lock; a swipe that springs back to page 1
            // leaves it shown.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    if (viewPager.getCurrentItem() != 0) {
                        break;
                    }
                    // The hide request goes out at 500 ms, before the 800 ms reset below, so the
                    // pager flips back to page 1 only after the lock has been asked to hide.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getContext(), MainService.class);
                            i.setAction("HIDE_LOCK");
                            getContext().startService(i);
                        }
                    }, 500);

                    // Resetting to page 1 restores pagePanel's alpha, which the transformer may
                    // have lowered, and stops the clock; resumeClock restarts it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(1);
                            pagePanel.setAlpha(1.0f);
                            clockRunning = false;

                        }
                    }, 800);
                    break;
            }
        }
    }

    /**
     * Ticks once a second on a thread-pool thread and writes the time and date text on the main
     * thread until clockRunning is cleared.
     */
    @SuppressLint("StaticFieldLeak")
    class ClockTask extends AsyncTask<Void, Calendar, Void> {
        DateFormat timeFormat;
        DateFormat dateFormat;
        Calendar calendar;

        /**
         * Setting clockRunning here lets a task created after a stop run its loop. HH:mm is
         * 24-hour, so a quarter past two in the afternoon shows 14:15.
         */
        ClockTask() {
            clockRunning = true;
            try {
                timeFormat = new SimpleDateFormat("HH:mm");
                dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // A stop takes effect within one sleep, so the loop may tick once more after
                // clockRunning goes false; an interrupt ends the task.
                while (clockRunning) {
                    calendar = Calendar.getInstance();
                    publishProgress(calendar);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Calendar... values) {
            super.onProgressUpdate(values);

            try {

                // Formatting happens here on the main thread only, and a failure blanks both lines
                // rather than leaving stale text.
                timeText.setText(timeFormat.format(calendar.getTime()));
                dateText.setText(dateFormat.format(calendar.getTime()));
            } catch (Exception e) {
                timeText.setText("");
                dateText.setText("");
                e.printStackTrace();
            }
        }


    }
}
