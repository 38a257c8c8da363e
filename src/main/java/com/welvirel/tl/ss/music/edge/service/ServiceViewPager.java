/*
 * Hosts a two-page horizontal pager for a music overlay: page 0 is an edge panel built around a
 * MusicEdgeView over two background images, and page 1 is a fuller MusicMainView player. The
 * constructor inflates the pager, attaches the page listener and depth transformer, then the
 * adapter, which builds each page on demand through initEdgePage or initPage2 and stores the views
 * in fields. The public update methods forward each change to both edgeView and mainPage.
 * loadBackground blurs the current album art on a worker thread and gives the same bitmap to both
 * pages. Tapping the edge page or calling openMusicActivity slides the panel away and hands over
 * to MainService's swipe view.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.edge.prefs.SettingsStore;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.model.Song;
import com.ssms.slc.oneui3.R;

import java.util.ArrayList;

public class ServiceViewPager extends RelativeLayout {

    /**
     * These static views are reassigned every time the edge page is built, so other code reaching
     * them through the class sees the most recently built instance.
     */
    public static View floatBackgroundView;
    public static MusicEdgeView edgeView;
    public static ImageView backgroundView;
    public static ViewPager viewPager;
    MusicMainView mainPage;
    View edgePage;
    View page2View;
    Common app;
    private Song currentSong;
    private ArrayList<Song> playlist;
    /**
     * Album id of the last background requested; it starts at 0, so the first load always runs
     * unless that album id is 0.
     */
    private long lastSongId;
    private Bitmap bgBitmap;
    private Handler handler;
    PageChangeListener pageChangeListener;
    TextView guideText;
    private boolean firstTime = true;
    private boolean ready = true;
    Context context;

    public ServiceViewPager(Context context) {
        super(context);
        this.context = context;
        setupViewPager(context);
    }

    public ServiceViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupViewPager(context);
    }

    public ServiceViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupViewPager(context);
    }


    private void setupViewPager(Context context) {
        // Initiate ViewPager
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and cast directly, so its root element must be a
        // ViewPager; the static field is overwritten by every new instance.
        View rootView = layoutInflater.inflate(R.layout.service_viewpager, null);
        viewPager = (ViewPager) rootView;
        addView(rootView);


        // Reset adapter
        viewPager.setAdapter(null);
        // Add Listener
        pageChangeListener = new PageChangeListener();
        // The listener is added before the adapter is set so that it is already in place when page
        // selection begins.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Add Transformer
        viewPager.setPageTransformer(false, new DepthPageTransformer());
        // Set Adapter
        ServicePagerAdapter servicePagerAdapter = new ServicePagerAdapter(getContext());
        viewPager.setAdapter(servicePagerAdapter);
        // ViewPager raises any limit below 1 to 1, so with only two pages both stay built and
        // attached while either one is shown.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0, true);
    }

    private void startIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    class ServicePagerAdapter extends PagerAdapter {
        Context context;

        public ServicePagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == (RelativeLayout) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The wrapper is inflated without being attached; the page builders then inflate their
            // content into it, so the wrapper itself becomes the page object that isViewFromObject
            // compares.
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.service_pager, container, false);
            // Each call rebuilds its page from scratch and overwrites the shared fields such as
            // edgeView or mainPage.
            if (position == 0) {
                initEdgePage(view);
                container.addView(edgePage);
                return edgePage;
            } else {
                initPage2(view);
                container.addView(page2View);
                return page2View;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED: notifyDataSetChanged keeps both pages as they are.
            return POSITION_UNCHANGED;
        }
    }

    /**
     * View.inflate with a non-null parent attaches the content to that parent and returns the
     * parent itself, so edgePage is the wrapper RelativeLayout.
     */
    private void initEdgePage(RelativeLayout parent) {
        // init content
        edgePage = inflate(getContext(), R.layout.service_root_view1, parent);
        guideText = edgePage.findViewById(R.id.user_guild_1);

        app = (Common) getContext().getApplicationContext();

        handler = new Handler();
        // The guide is shown only when the stored flag is not "false", and the flag is written
        // immediately, so it appears on the first build of this page only.
        if (!SettingsStore.getString(getContext(), "FIST_TIME_SERVICE_1").equalsIgnoreCase("false")) {
            guideText.setVisibility(View.VISIBLE);
            SettingsStore.putString(getContext(), "FIST_TIME_SERVICE_1", "false");
        } else {
            guideText.setVisibility(View.GONE);
        }

        edgePage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored direction of "right" slides the panel right by its own width; any other
                // value slides it left by the full screen width. Both cases use the same timings:
                // the root views are hidden at 500 ms, after the 400 ms slide, and the swipe
                // handle becomes visible at 800 ms, then fades in over 500 ms.
                if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                    MainService.swipeView.setAlpha(0.0f);
                    MainService.swipeView.animate()
                            .alpha(1.0f)
                            .setDuration(500).
                            setStartDelay(800);


                    new Handler().postDelayed(() -> { showSwipeView();}, 800);
                    new Handler().postDelayed(() -> { hideRootViews(); }, 500);
                    edgeView.animate()
                            .translationX(edgeView.getWidth())
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(400);
                    floatBackgroundView.animate().alpha(0.0f).setDuration(500);
                    guideText.setVisibility(GONE);
                } else {
                    MainService.swipeView.setAlpha(0.0f);
                    MainService.swipeView.animate()
                            .alpha(1.0f)
                            .setDuration(500)
                            .setStartDelay(800);
                    new Handler().postDelayed(() -> { showSwipeView();}, 800);
                    new Handler().postDelayed(() -> { hideRootViews();}, 500);
                    edgeView.animate()
                            .translationX(-MainService.getRealScreenSize(getContext()).x)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(400);
                    floatBackgroundView.animate().alpha(0.0f).setDuration(500);
                    guideText.setVisibility(GONE);
                }
            }
        });

        // Both backgrounds start transparent and the edge view starts invisible, so nothing shows
        // until other code reveals and animates them.
        backgroundView = edgePage.findViewById(R.id.backgroud_service);
        backgroundView.setAlpha(0.0f);
        floatBackgroundView = edgePage.findViewById(R.id.float_backgroud_service);
        floatBackgroundView.setAlpha(0.0f);
        edgeView = edgePage.findViewById(R.id.music_service_view);
        edgeView.setVisibility(View.INVISIBLE);
        edgeView.setX(-edgeView.getWidth());

        // The background load starts as soon as the edge page exists, so the blurred art may
        // arrive before or after page 1 has been built.
        loadBackground();
    }

    private void initPage2(RelativeLayout parent) {
        // init content
        page2View = inflate(getContext(), R.layout.service_root_view2, parent);
        mainPage = page2View.findViewById(R.id.page2);

        // A click listener makes the page clickable, so taps on empty areas are consumed here and
        // do not reach views behind it.
        mainPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    // Hides the service root views once the edge has slid away
    private static void hideRootViews() {
        MainService.rootView.setVisibility(View.GONE);
        MainService.backgroundView.setVisibility(View.GONE);
        MainService.rootView.setAlpha(0.0f);
    }

    private static void showSwipeView() {
        MainService.swipeView.setVisibility(View.VISIBLE);
    }


    public class DepthPageTransformer implements ViewPager.PageTransformer {

        /**
         * Position is the page's offset in page widths from the centre. For example, at -0.5 the
         * alpha is 0.5 and the translation is half the page width, which cancels the slide so the
         * leaving page fades in place.
         */
        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) // [-Infinity,-1)
            { // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 0) // [-1,0]
            { // Use the default slide transition when moving to the
                // left page
                view.setAlpha(1 + position);
                view.setTranslationX(pageWidth * -position);
            } else if (position <= 1) // (0,1]
            { // Fade the page out.
                // A page coming in from the right keeps the pager's own slide, and its alpha runs
                // from 1.6 - position: 1.1 at 0.5, down to 0.6 at 1.
                view.setAlpha(1.6f - position);
                // Counteract the default slide transition
                view.setTranslationX(0);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }


    /**
     * Both pages must already be built, since edgeView and mainPage are only assigned by the page
     * builders.
     */
    public void refreshViews() {
        edgeView.refreshIcons();
        mainPage.refreshControls();
    }

    public void setBgAlpha(int alpha) {
        edgeView.setBgAlpha(alpha);
    }

    public void applyTheme(String style) {
        edgeView.applyTheme(style);
    }

    public void setDirectionRight(boolean isToRight) {
        edgeView.setDirectionRight(isToRight);
    }

    /**
     * The progress refresh follows the state update, so the player page redraws its position for
     * the new song.
     */
    public void updateSong(boolean isPlaying, String songTitle) {
        edgeView.updatePlayState(isPlaying, songTitle);
        mainPage.updatePlaybackState(isPlaying, songTitle);
        mainPage.updateProgress();
    }

    /**
     * The favourite flag is a boxed Boolean and is passed through unchanged to both pages.
     */
    public void updateSongWithFlag(boolean isPlaying, String songTitle, Boolean favFlag) {
        edgeView.updatePlayStateFavorite(isPlaying, songTitle, favFlag);
        mainPage.refreshAllIcons(isPlaying, songTitle, favFlag);
    }

    public void reloadTabs() {
        mainPage.reloadTabs();
    }

    /**
     * The same URI is given to both pages; each loads its own image from it.
     */
    public void loadAlbumArt(String albumArtUri) {
        edgeView.loadSongImage(albumArtUri);
        mainPage.loadAlbumArt(albumArtUri);
    }

    public void setFavorite(boolean isFavorite) {
        edgeView.setFavoriteIcon(isFavorite);
        mainPage.updateFavoriteIcon(isFavorite);
    }

    public void hideEdge() {
    }


    /**
     * onPageScrollStateChanged and onPageScrolled only log.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            Log.d("", "");
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Log.d("", "");
        }


        @Override
        public void onPageSelected(int position) {
            // Selecting the player page starts its progress and visualizer updates and hides the
            // guide. Returning to the edge page stops those updates and closes any open dialogs,
            // so the hidden page does no further work.
            if (position == 1) {
                mainPage.updateProgress();
                mainPage.updateVisualizer();
                guideText.setVisibility(GONE);
            } else {
                mainPage.stopProgressUpdates();
                mainPage.closeDialogs();
            }
        }
    }

    /**
     * Uses the same handover as the edge tap, but slides the panel a full screen width in either
     * direction over 500 ms and also fades the main background.
     */
    public void openMusicActivity() {
        MainService.swipeView.setAlpha(0.0f);
        MainService.swipeView.animate()
                .alpha(1.0f)
                .setDuration(500)
                .setStartDelay(800);
        new Handler().postDelayed(() -> { showSwipeView();}, 800);
        new Handler().postDelayed(() -> { hideRootViews();}, 500);
        if (SettingsStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            edgeView.animate().translationX(MainService.getRealScreenSize(getContext()).x)
                    .setDuration(500);
        } else {
            edgeView.animate().translationX(-MainService.getRealScreenSize(getContext()).x)
                    .setDuration(500);
        }

        backgroundView.animate().alpha(0.0f).setDuration(500);
        Intent intent = new Intent(getContext(), SSmusicActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The 600 ms delay lets the root views hide at 500 ms before the activity opens.
        new Handler().postDelayed(() -> { startIntent(intent);}, 600);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadBackground() {
        // When the app is ready, the current song comes from the running music service. Otherwise
        // the queue and the saved position are read from storage instead.
        if (app.isReady()) {
            currentSong = app.getMusicService().getCurrentSong();
            if (currentSong != null) {
                // lastSongId is updated before the load starts, so a failed load is not retried
                // for the same album.
                if (lastSongId != currentSong.albumId)
                {
                    lastSongId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap image = null;
                            Bitmap blurredBitmap = null;
                            try {
                                Uri albumArtUri = TimeFormatter.getAlbumArtUri(currentSong.albumId);
                                image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), albumArtUri);
                                // The art is blurred at scale 0.04 with radius 3. Any failure
                                // returns null, and that null is then passed on as the background.
                                blurredBitmap = BitmapBlur.blur(image, scale, blurRadius);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return blurredBitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            // Both pages receive the same bitmap instance, and a failure in either
                            // call is logged rather than thrown.
                            try {
                                bgBitmap = result;

                                edgeView.setBgEdge(bgBitmap);
                                mainPage.setBgPage2(bgBitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        private int blurRadius = 3;
                        private float scale = 0.04f;
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    boolean changed = true;
                    int position;
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap image = null;
                        Bitmap blurredBitmap = null;
                        try {
                            playlist = app.getMusicDatabase().getQueue();
                            // The saved position defaults to 0; a position outside the queue
                            // throws inside the try, and that is handled like any other failure.
                            position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                            if (lastSongId != playlist.get(position).albumId)
                            {
                                lastSongId = playlist.get(position).albumId;
                                Uri albumArtUri = TimeFormatter.getAlbumArtUri(playlist.get(position).albumId);
                                image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), albumArtUri);
                                blurredBitmap = BitmapBlur.blur(image, scale, blurRadius);
                            } else {
                                // When the album matches the last one, changed stops onPostExecute
                                // from touching the views, so the current background stays. An
                                // exception leaves changed true, so both pages receive null.
                                changed = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return blurredBitmap;
                    }
                    private int blurRadius = 3;
                    private float scale = 0.04f;
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (changed) {
                            bgBitmap = result;

                            edgeView.setBgEdge(bgBitmap);
                            mainPage.setBgPage2(bgBitmap);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Raises the overlay to 0.6 over 800 ms; the edge tap later fades it back to 0.
     */
    public void fadeBackground() {
        floatBackgroundView.animate().alpha(0.6f).setDuration(800);
    }
}
