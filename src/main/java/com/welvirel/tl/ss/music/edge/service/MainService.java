/*
 * Keeps three overlay windows over other apps: a narrow edge handle (swipeView), a full-screen
 * panel holding the pager (rootView), and a full-screen backdrop (backgroundView). Touching the
 * handle opens the panel, and the back or home key or a hide call returns to the handle. A start
 * with no action builds the windows in the order edge, root, backdrop, while a start whose intent
 * has an action is routed through handleAction. The receiver registered in onCreate refreshes
 * now-playing info, theme and opacity, and on screen-off shows the lock-screen overlay and reloads
 * the blurred wallpaper. A sleep-timer countdown runs on the main handler and pauses playback when
 * it reaches zero.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.library.TimeFormatter;
import com.welvirel.tl.ss.music.library.Preferences;
import com.ssms.slc.oneui3.R;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MainService extends Service {
    /**
     * Static, so a new service instance finds it already inflated and addEdgeView re-adds this
     * same view instead of inflating again.
     */
    public static View swipeView;
    /**
     * Replaced by a fresh inflation in addRootView whenever the old one is not attached to a
     * window.
     */
    public static View rootView;
    /**
     * Reassigned on every addBackgroundView call, so it always refers to the most recently added
     * backdrop window.
     */
    public static View backgroundView;
    /**
     * In the shown code this is only ever written, and only to false in restartService.
     */
    public static boolean isRunning;
    /**
     * Container inside swipeView that receives the touch listener and holds the left and right
     * edge children.
     */
    public static SwipeServiceView swipeServiceView;
    public static WindowManager windowManager;
    /**
     * Kept so handleAction can change the gravity and reapply it to the live window with
     * updateViewLayout.
     */
    public static WindowManager.LayoutParams edgeParams;
    /**
     * Seconds left on the sleep timer; timerRunnable decrements it once per tick.
     */
    public static int remainingPauseSeconds;
    static WindowManager.LayoutParams rootParams;
    static WindowManager.LayoutParams backgroundParams;
    /**
     * Created in onCreate, which runs on the main thread, so timer ticks are posted to and run on
     * the main looper.
     */
    private Handler handler;
    /**
     * The same id is passed to startForeground on every API level, so a repeated start replaces
     * the notification rather than adding a second one.
     */
    int notificationId = 1337;
    NotificationManager notificationManager;
    NotificationChannel notificationChannel;
    BroadcastReceiver receiver;
    ServiceViewPager viewPager;
    FrameLayout frameLayout;
    View lockScreenRoot;
    LockScreenView lockScreenView;
    /**
     * Recorded on ACTION_DOWN and ACTION_UP so handleTouch can classify the gesture by duration
     * and distance.
     */
    float upX, upY, downX, downY;
    long upTime, downTime;
    /**
     * The count includes the immediate first run, so a start value of 3 pauses on the third run,
     * about two seconds after the timer was set.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            remainingPauseSeconds--;
            // The next tick is posted before the zero check, and removeCallbacks below is what
            // cancels it; in the opposite order the just-posted tick would keep running.
            handler.postDelayed(this, 1000);

            // Null whenever the timer dialog is not showing, so the label is updated only while it
            // is open.
            if (SetTimePauseDialog.timerView != null) {
                SetTimePauseDialog.timerView.setText(TimeFormatter.formatDuration(getApplicationContext(), remainingPauseSeconds));
            }

            try {
                if (remainingPauseSeconds == 0) {
                    // Playback is paused, and the toast shown, only when the music service is
                    // ready and playing; otherwise the countdown just ends.
                    if (app.isReady() && app.getMusicService().isPlaying()) {
                        app.getPlaybackHandler().pause();
                        Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                    }
                    handler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The application object cast in onCreate; it gives access to the music service, the playback
     * handler and the database.
     */
    private Common app;
    private Resources resources;
    /**
     * Percent values from preferences scaled to 0..1 on ACTION_DOWN, e.g. a stored 90 becomes 0.9
     * and a missing value gives 0.
     */
    float bgOpacity, floatAlpha;

    /**
     * Height and width come from stored dp settings converted to pixels, and y is the vertical
     * offset from the top. The window is not focusable, so key presses go to the app underneath. A
     * direction of "right" in any letter case gives TOP|END, which makes x count from the right
     * edge; any other value anchors to the left.
     */
    public static WindowManager.LayoutParams createEdgeLayoutParams(Context context, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = com.welvirel.tl.ss.music.edge.display.DisplayUtils.dpToPx(context, com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getInt(context, "SET_EDGE_HEIGHT"));
        params.width = com.welvirel.tl.ss.music.edge.display.DisplayUtils.dpToPx(context, com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getInt(context, "SET_EDGE_WIDTH"));
        params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.y = y;
        params.x = x;
        params.gravity = com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right") ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MainService", "onBind");
        return null;
    }

    /**
     * Dispatches on the action string, compared without regard to case. Most branches use
     * viewPager, windowManager or swipeView, which exist only after a start with no action. Any
     * exception is logged and the intent is then ignored.
     */
    private void handleAction(Intent intent) {
        try {
            if (intent.getAction().equalsIgnoreCase("ACTION_RIGHT")) {
                // Switching sides swaps which edge child is visible and moves the window at once
                // with updateViewLayout. The stored direction setting is not written here, so
                // addEdgeView still reads whatever value was last saved.
                viewPager.setDirectionRight(true);
                swipeServiceView.leftEdge.setVisibility(View.GONE);
                swipeServiceView.rightEdge.setVisibility(View.VISIBLE);
                edgeParams.gravity = Gravity.TOP | Gravity.END;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_LEFT")) {
                viewPager.setDirectionRight(false);
                swipeServiceView.leftEdge.setVisibility(View.VISIBLE);
                swipeServiceView.rightEdge.setVisibility(View.GONE);
                edgeParams.gravity = Gravity.TOP | Gravity.START;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("UP_DATE_SV_UI")) {
                viewPager.refreshViews();
            } else if (intent.getAction().equalsIgnoreCase("NOTI_SERVICE")) {
                startForegroundNotification();
            } else if (intent.getAction().equalsIgnoreCase("OPEN_ACTIVITY")) {
                viewPager.openMusicActivity();
            } else if (intent.getAction().equalsIgnoreCase("UI_SWIPE")) {
                // nothing to do for this action
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_FAVORITE_UI")) {
                // The "is_love" extra defaults to false when it is absent.
                boolean isFavorite = intent.getBooleanExtra("is_love", false);
                viewPager.setFavorite(isFavorite);
            } else if (intent.getAction().equalsIgnoreCase("SET_TIME_PAUSE")) {
                // A missing extra defaults to 1, so the timer fires on its first tick. A value of
                // 0 or -1 cancels a running countdown instead of starting one.
                remainingPauseSeconds = intent.getIntExtra("INTENT_SET_TIME", 1);
                handler.removeCallbacks(timerRunnable);
                if (remainingPauseSeconds > 0) {
                    // post runs the first tick right away rather than after one second. A
                    // countdown already running is replaced, not doubled.
                    handler.post(timerRunnable);
                } else {
                    handler.removeCallbacks(timerRunnable);
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST_DATA")) {
                viewPager.reloadTabs();
            } else if (intent.getAction().equalsIgnoreCase("HIDE_LOCK")) {
                // Removes the lock-screen window but keeps lockScreenRoot, so the next
                // addLockScreen re-adds the same view instead of inflating a new one.
                backgroundView.setVisibility(View.GONE);
                windowManager.removeView(lockScreenRoot);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");
        this.receiver = new MainReceiver();
        // The cast requires the app's Application class to be Common; otherwise service creation
        // fails.
        this.app = (Common) this.getApplicationContext();
        this.handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("CUSTOM_ACTION_CHANGE_THEME");
        filter.addAction("CUSTOM_ACTION_CHANGE_OPACITY");
        filter.addAction("NOTI_SERVICE");
        // Screen-off can only be received by a receiver registered at runtime, which is why it is
        // added to this filter rather than declared statically.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(this.receiver, filter);

    }

    @Override
    public void onDestroy() {
        Log.d("MainService", "onDestroy");
        try {
            windowManager.removeViewImmediate(swipeView);
            windowManager.removeViewImmediate(rootView);
            windowManager.removeViewImmediate(backgroundView);
            stopForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(this.receiver);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rebuildViews();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        Log.d("MainService", "onStartCommand");
        try {
            if (intent != null && intent.getAction() != null) {
                handleAction(intent);
                return START_NOT_STICKY;
            } else {
                // Foreground status is requested before any window is added.
                startForegroundNotification();
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                addEdgeView();
                addRootView();
                addBackgroundView();

                // Saves both flags as "true" and broadcasts so that any open settings screen can
                // refresh its switches.
                com.welvirel.tl.ss.music.edge.prefs.SettingsStore.putString(this.getApplicationContext(), "SERVICE_ON", "true");
                com.welvirel.tl.ss.music.edge.prefs.SettingsStore.putString(this.getApplicationContext(), "NOTI_SERVICE", "true");
                Intent intentUpdateSetting = new Intent("ACTION_UPDATE_SETTING_UI");
                this.getApplicationContext().sendBroadcast(intentUpdateSetting);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @SuppressLint("ShowToast")
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.restartService();
        super.onTaskRemoved(rootIntent);
    }

    /*
     * Called when a configuration change is detected
     */
    private void rebuildViews() {
        // When the handle is visible the panel is closed, so only the panel and the backdrop are
        // recreated. Otherwise the panel was open and all three windows are recreated, leaving the
        // handle showing and the panel hidden, so a rotation closes an open panel.
        try {
            if (swipeView.getVisibility() == View.VISIBLE) {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(backgroundView);
                // rootView is now detached, so addRootView inflates a new panel and a new
                // viewPager instead of returning early.
                addRootView();
            } else {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(swipeView);
                windowManager.removeViewImmediate(backgroundView);
                addEdgeView();
                swipeView.setVisibility(View.VISIBLE);
                addRootView();
                rootView.setVisibility(View.INVISIBLE);
            }
            addBackgroundView();

        } catch (Exception e) {
            e.printStackTrace();
            // If any removal or re-add fails, the service falls back to the restart path.
            this.restartService();
        }
        // The blurred wallpaper is reloaded unless the "welvirel_prover" setting is "true".
        if (!com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(this.getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            new WallpaperLoader().execute();
        }
    }

    /**
     * Reads the queue and its position from the music service when it is ready, otherwise from the
     * database and the saved position. It reads title and artist from the file's tags and posts
     * the results to the pager and the lock screen on the main thread. It runs on the thread pool,
     * so it is not queued behind WallpaperLoader, which uses the serial execute().
     */
    private void refreshNowPlaying(){
        new AsyncTask<Void, Void, Void>() {
            ArrayList<Song> songs;
            // These stay empty if tag reading fails, in which case the pager text becomes " - ".
            String title = "", artist = "";
            String albumArtUri;
            int songIndex;
            boolean isFavorite, isPlaying;

            @Override
            protected Void doInBackground(Void... arg0) {
                if (app.isReady() && app.getMusicService().getMediaPlayer().isPlaying()) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }

                if (app.isReady()) {
                    songs = app.getMusicService().getQueue();
                    songIndex = app.getMusicService().getQueuePosition();
                } else {
                    songs = app.getMusicDatabase().getQueue();
                    songIndex = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                }
                try {
                    // An out-of-range index or an unreadable file throws here; the fields set
                    // before the failure keep their values and the rest keep their defaults.
                    albumArtUri = TimeFormatter.getAlbumArtUri(songs.get(songIndex).albumId).toString();
                    AudioFile f = AudioFileIO.read(new File(songs.get(songIndex).path));
                    Tag tag = f.getTagOrCreateAndSetDefault();
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    // The fallback is keyed only on an empty title, but both title and artist are
                    // then taken from the service's current song.
                    if (title.equalsIgnoreCase("")) {
                        title = app.getMusicService().getCurrentSong().title;
                        artist = app.getMusicService().getCurrentSong().artist;
                    }
                    isFavorite = app.getMusicDatabase().isFavorite(app.getMusicService().getCurrentSong().id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                try {
                    viewPager.updateSongWithFlag(isPlaying, title + " - " + artist, isFavorite);
                    viewPager.loadAlbumArt(albumArtUri);
                    // lockScreenView is null until addLockScreen first runs; the resulting
                    // exception is caught after the pager has already been updated.
                    lockScreenView.updateTrackInfo(albumArtUri, isPlaying, title, artist, isFavorite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void stopForegroundNotification() {
        // Passing true removes the notification along with the foreground status.
        stopForeground(true);
    }

    /*This method takes the context of the application as a parameter
    It changes the visibility of swipeView and rootView
    It also resets the viewpager to the first page
    */
    public void hideEdgeView(final Context c) {
        // Does nothing when the panel is not visible. The panel's edge view is pushed a full
        // screen width off toward the side the handle is on, which is where slideIn starts its
        // next opening.
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.GONE);
            ServiceViewPager.backgroundView.setAlpha(0);
            viewPager.hideEdge();
            ServiceViewPager.viewPager.setCurrentItem(0);
            swipeView.setVisibility(View.VISIBLE);
            // The 30 ms duration makes the handle's return effectively instant.
            swipeView.animate().translationX(0).alpha(1).setDuration(30);
            if (com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(c, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                ServiceViewPager.edgeView.animate().translationX(getRealScreenSize(c).x);
            } else
                ServiceViewPager.edgeView.animate().translationX(-getRealScreenSize(c).x);
        }
    }


    /**
     * getRealSize includes the area under the system bars, so the off-screen offsets cover the
     * whole physical width.
     */
    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        display.getRealSize(screenSize);
        return screenSize;
    }

    public void hideSystemUi() {
        int uiOptions;
        // The immersive-sticky flag exists only from KitKat on, so older versions hide the
        // navigation bar with the non-sticky flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        rootView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Fades the panel out over 500 ms and does the reset 510 ms later, just after the fade ends.
     * Alpha is set back to 1 after hiding, so the next opening is not transparent.
     */
    synchronized void hideEdgeDelayed(final Context c) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.animate().alpha(0).setDuration(500);
            // The new handler binds to the caller's looper; key dispatch calls this on the main
            // thread.
            Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    swipeView.setAlpha(0);
                    swipeView.setVisibility(View.VISIBLE);
                    swipeView.animate().translationX(0).alpha(1).setDuration(400);
                    rootView.setVisibility(View.INVISIBLE);
                    rootView.setAlpha(1);
                    backgroundView.setVisibility(View.GONE);
                    ServiceViewPager.backgroundView.setAlpha(0);
                    ServiceViewPager.viewPager.setCurrentItem(0);

                    if (com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(c, "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                        ServiceViewPager.edgeView.animate().translationX(getRealScreenSize(c).x);
                    } else
                        ServiceViewPager.edgeView.animate().translationX(-getRealScreenSize(c).x);
                }
            };
            handler.postDelayed(r, 510);
        }
    }

    /**
     * Hides the handle, enters immersive mode and slides the panel in from the handle's side while
     * the pager fades its background in.
     */
    private void animateSwipeView(boolean fromRight) {
        swipeView.setVisibility(View.INVISIBLE);
        hideSystemUi();
        ServiceViewPager.edgeView.setVisibility(View.VISIBLE);
        if (!fromRight)
            slideInFromLeft();
        else
            slideInFromRight();
        viewPager.fadeBackground();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setTouchListener() {
        // Attached only when swipeView is first inflated; a re-added swipeView keeps the listener
        // it already has.
        swipeServiceView.setOnTouchListener((v, event) -> handleTouch(v, event));
    }

    /**
     * Returning true on every path consumes ACTION_DOWN, which is what makes the view receive the
     * matching ACTION_UP.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Both full-screen windows are shown as soon as the finger lands; the
                    // gesture's ACTION_UP then either hides them again or animates the panel in.
                    backgroundView.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.VISIBLE);
                    rootView.setAlpha(1);
                    viewPager.hideEdge();
                    ServiceViewPager.floatBackgroundView.setAlpha(0);
                    downTime = System.currentTimeMillis();
                    downX = event.getX();
                    downY = event.getY();
                    Log.d("aaa", "t1 " + downTime + "x1 = " + downX + " y1= " + downY);
                    floatAlpha = (float) Preferences.getInstance().getInt(Preferences.PrefKey.FLOAT_ALPHA, 0) / 100;
                    bgOpacity = (float) Preferences.getInstance().getInt(Preferences.PrefKey.BG_OPA, 0) / 100;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    upTime = System.currentTimeMillis();
                    upX = event.getX();
                    upY = event.getY();
                    // a quick tap, or a slow gesture without horizontal movement, closes the overlay; other swipes open the panel
                    if (upTime - downTime < 100 && (Math.abs(upX - downX) < 5 && Math.abs(upY - downY) < 5)) {
                        rootView.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);

                    } else if (upTime - downTime > 100 && Math.abs(upX - downX) < 5) {
                        rootView.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else if (com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                        animateSwipeView(true);
                    } else {
                        animateSwipeView(false);
                    }
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private void slideInFromRight() {
        // setX places the view one screen width to the right, and animating translation to 0
        // slides it back into place.
        ServiceViewPager.edgeView.setX(getRealScreenSize(this.getApplicationContext()).x);
        ServiceViewPager.edgeView.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator());
    }

    private void slideInFromLeft() {
        ServiceViewPager.edgeView.setX(-getRealScreenSize(this.getApplicationContext()).x);
        // Starts one screen width to the left and ends at the view's width minus the screen width;
        // for a view as wide as a 1080 px screen that is 0.
        ServiceViewPager.edgeView.animate().translationX(((-getRealScreenSize(this.getApplicationContext()).x + ServiceViewPager.edgeView.getWidth()))).setInterpolator(new DecelerateInterpolator()).setDuration(400);
    }

    private void addRootView() {
        // Returns early when the panel is already attached. A detached one is dropped, so repeated
        // calls never add the same view twice.
        if (rootView != null) {
            if (rootView.isAttachedToWindow()) {
                return;
            } else {
                rootView = null;
            }
        }

        rootParams = createRootParams();
        // Inflated on its own, not into frameLayout: that is the backdrop container, which a
        // rebuild is about to replace.
        rootView = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_root, null);
        // Replacing viewPager here means every later pager call, including the receiver's, goes to
        // the pager of the new panel.
        viewPager = rootView.findViewById(R.id.sv_viewpager);

        rootView.setFitsSystemWindows(true);
        // The panel starts hidden; handleTouch makes it visible.
        rootView.setVisibility(View.INVISIBLE);
        windowManager.addView(rootView, rootParams);
    }

    private void addLockScreen() {
        // The first call inflates the view. Later calls re-add the view kept from HIDE_LOCK and
        // refresh its track info and clock, which the new view does not need.
        if (lockScreenRoot != null) {
            windowManager.addView(lockScreenRoot, createLockScreenParams());
            lockScreenView.refreshNowPlaying();
            lockScreenView.resumeClock();
        } else {
            lockScreenRoot = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_lockscreen, null);
            lockScreenView = lockScreenRoot.findViewById(R.id.lock_view);
            windowManager.addView(lockScreenRoot, createLockScreenParams());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void addEdgeView() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The stored vertical offset becomes params.y; x is always 0, so the handle sits flush
        // against its edge.
        int vPos = com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getInt(getApplicationContext(), "SET_EDGE_POS");
        edgeParams = createEdgeLayoutParams(this.getApplicationContext(), 0, vPos);
        if (swipeView != null) {
            try {
                windowManager.addView(swipeView, edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            swipeView.setVisibility(View.VISIBLE);
            swipeView.animate().translationX(0).alpha(1).setDuration(30);
            if (com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(this.getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                swipeServiceView.rightEdge.setVisibility(View.VISIBLE);
                swipeServiceView.leftEdge.setVisibility(View.GONE);
            } else {
                swipeServiceView.rightEdge.setVisibility(View.GONE);
                swipeServiceView.leftEdge.setVisibility(View.VISIBLE);
            }
        } else {
            swipeView = inflater.inflate(R.layout.swipe_service, null);
            swipeServiceView = swipeView.findViewById(R.id.swipe_container);
            setTouchListener();
            windowManager.addView(swipeView, edgeParams);
        }
    }

    private void addBackgroundView() {
        // inflate with a root attaches the layout and returns that root, so backgroundView is this
        // FrameLayout subclass and its key override applies to the backdrop window.
        frameLayout = new FrameLayout(this.getApplicationContext()) {

            // Override dispatchKeyEvent() to intercept hard key presses.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back and home both start the delayed hide; returning false leaves the key event
                // unconsumed.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    hideEdgeDelayed(getApplicationContext());
                }
                return false;
            }
        };
        // Focusable in touch mode, so the layout can hold key focus and receive the key events
        // handled above.
        frameLayout.setFocusableInTouchMode(true);
        backgroundParams = createBackgroundParams();
        backgroundView = ((LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.service_back_ground, frameLayout);
        backgroundView.setVisibility(View.INVISIBLE);

        backgroundView.setFitsSystemWindows(true);
        windowManager.addView(backgroundView, backgroundParams);
    }

    /**
     * FLAG_NOT_TOUCHABLE lets touches pass through the backdrop to the windows below it. From API
     * 26 only the application-overlay type is allowed for app overlays, so the older system type
     * applies only below that level.
     */
    private WindowManager.LayoutParams createBackgroundParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Low-profile is added only on API 26 exactly.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return params;
    }

    /**
     * Unlike the backdrop, this window is touchable and sets no systemUiVisibility; hideSystemUi
     * applies the bar flags to the view when the panel opens.
     */
    private WindowManager.LayoutParams createRootParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * Uses the same overlay-or-phone type choice as the edge handle, with touchable full-screen
     * flags.
     */
    private WindowManager.LayoutParams createLockScreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * Tapping the notification opens SSmusicActivity, and the stop button in the expanded layout
     * sends "stop_service" to NotificationIntentService. On API 26 and later the channel is
     * created before startForeground, because notifications there require a channel; creating an
     * existing channel again only updates it.
     */
    private void startForegroundNotification() {
        PendingIntent pendingIntent;
        Intent notificationIntent = new Intent(this, SSmusicActivity.class);
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews notificationLayoutExpanded = new RemoteViews(getPackageName(), R.layout.notification_expain);
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification);

        Intent intent = new Intent(MainService.this, NotificationIntentService.class);
        intent.setAction("stop_service");
        PendingIntent stopPendingIntent = PendingIntent.getService(MainService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationLayoutExpanded.setOnClickPendingIntent(R.id.stop_button, stopPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String NOTIFICATION_CHANNEL_ID = "notify-channel";

            Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCustomContentView(notificationLayout)
                    .setCustomBigContentView(notificationLayoutExpanded)
                    .setContentIntent(pendingIntent)
                    .build();

            notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "test-channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("ahihi");
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(notificationId, notification);
        } else {

            Notification notification = new NotificationCompat.Builder(this.getApplicationContext())
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCustomContentView(notificationLayout)
                    .setCustomBigContentView(notificationLayoutExpanded)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(notificationId, notification);
        }
    }

    private void restartService() {
        Log.d("MainService", "restartService");
        try {
            isRunning = false;
            // Acts only when the stored NOTI_SERVICE setting is "false" on API 26 or later; in
            // every other case it just clears isRunning.
            if (com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(this.getApplicationContext(), "NOTI_SERVICE").equalsIgnoreCase("false") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    windowManager.removeViewImmediate(rootView);
                    windowManager.removeViewImmediate(swipeView);
                    windowManager.removeViewImmediate(backgroundView);
                    this.unregisterReceiver(this.receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent restartIntent = new Intent(getApplicationContext(), MainService.class);
                // Request code 1 keeps this PendingIntent separate from the code-0 stop intent,
                // and FLAG_ONE_SHOT allows it to fire only once.
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                // ELAPSED_REALTIME fires 2 s later without waking the device. The start intent
                // carries no action, so onStartCommand runs the full setup again.
                alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the system wallpaper, blurs it, and sets it as the pager's background image. The tasks
     * are started with execute(), so they run one after another.
     */
    class WallpaperLoader extends AsyncTask<Void, Void, Drawable> {
        private int blurRadius = 3;
        /**
         * Scale and radius are passed straight to BitmapBlur.blur.
         */
        private float blurScale = 0.02f;

        @Override
        protected Drawable doInBackground(Void... params) {
            return loadBlurredWallpaper();
        }

        private Drawable loadBlurredWallpaper() {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
                Drawable wallpaperDrawable = wm.getDrawable();
                // A null drawable, null bitmap or null blur result returns the best drawable so
                // far. Any Throwable, such as a wallpaper that is not a BitmapDrawable or an
                // out-of-memory error, returns null instead.
                if (wallpaperDrawable == null) {
                    return wallpaperDrawable;
                }

                Bitmap wallpaperBitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
                if (wallpaperBitmap == null) {
                    return wallpaperDrawable;
                }

                Bitmap blurredWallpaperBitmap = com.welvirel.tl.ss.music.edge.model.BitmapBlur.blur(wallpaperBitmap, this.blurScale, this.blurRadius);
                if (blurredWallpaperBitmap == null) {
                    return wallpaperDrawable;
                }

                return new BitmapDrawable(resources, blurredWallpaperBitmap);

            } catch (Throwable e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            super.onPostExecute(result);
            // A null result or a pager that does not exist yet leaves the current background image
            // unchanged.
            if (result != null && ServiceViewPager.backgroundView != null && viewPager != null) {
                ServiceViewPager.backgroundView.setImageDrawable(result);
            }
        }
    }

    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Every broadcast is ignored until the panel's pager exists.
                if (viewPager != null) {
                    String action = intent.getAction();
                    // Extras are tested before actions, so a PLAY_PAUSE extra wins whatever action
                    // the broadcast carries.
                    if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                        if (app.isReady()) {
                            if (app.getMusicService().getMediaPlayer().isPlaying()) {
                                viewPager.updateSong(true, null);
                            } else {
                                viewPager.updateSong(false, null);
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // screen turned off: show the lock screen overlay if enabled
                        // The panel is hidden immediately, not with the delayed fade, before the
                        // lock-screen overlay is added.
                        hideEdgeView(getApplicationContext());
                        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false)) {
                            backgroundView.setVisibility(View.VISIBLE);
                            MainService.this.addLockScreen();
                        }

                        if (!com.welvirel.tl.ss.music.edge.prefs.SettingsStore.getString(MainService.this.getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
                            new WallpaperLoader().execute();
                        }
                    } else if (intent.hasExtra("JUST_UPDATE_UI") || intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                        refreshNowPlaying();
                        viewPager.loadBackground();

                    } else if (intent.getAction().equals("CUSTOM_ACTION_CHANGE_THEME")) {
                        viewPager.applyTheme(intent.getStringExtra("new_theme"));
                    } else if ("NOTI_SERVICE".equalsIgnoreCase(action)) {
                            // The NOTI_SERVICE broadcast removes the foreground notification,
                            // whereas a start command with the same action creates it.
                            MainService.this.stopForegroundNotification();
                    } else if ("CUSTOM_ACTION_CHANGE_OPACITY".equalsIgnoreCase(action)) {
                        // The "new_opa" extra defaults to 90 when it is absent.
                        viewPager.setBgAlpha(intent.getIntExtra("new_opa", 90));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
