/*
 * Application subclass that, when the process starts, keeps the application context in a static
 * field, initializes Preferences, creates the playback command handler and sets up the global
 * image loader with shared display options and its logging turned off. It also holds a
 * MusicService reference and a ready flag that other code sets and reads. Static helpers format
 * time text, read the status bar height and orientation, and map a screen-size code to grid column
 * counts; the helpers that read the static context depend on onCreate having run.
 */
package com.welvirel.tl.ss.music;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.playback.PlaybackCommandHandler;
import com.welvirel.tl.ss.music.services.MusicService;
import com.ssms.slc.oneui3.R;

public class Common extends MultiDexApplication {

    /**
     * A signature permission that only this app holds: receivers of the app's own actions ask it of
     * their senders, so that other apps can't send them.
     */
    public static final String APP_BROADCAST_PERMISSION = "com.ssms.slc.oneui3.permission.APP_BROADCAST";

    /**
     * Images are scaled exactly to the target view and cached on disk and in memory;
     * initImageLoader installs these options as the loader's defaults.
     */
    public DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).cacheInMemory(true).build();
    private boolean ready = false;
    /**
     * Static so the static helpers can reach resources. It is null until onCreate runs, so
     * isLandscape, getScreenSizeType, getGridColumns and isRegularScreen would throw
     * NullPointerException before then.
     */
    private static Context appContext;
    private MusicService musicService;
    private PlaybackCommandHandler playbackHandler;

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when
     * there is no such resource, and then the height is 0 pixels.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Splits milliseconds into hour, minute and second parts and pads each to two digits. For
     * 3,725,000 ms, 3725 s gives 5 s, then 62 min gives 2 min and 1 h, so the result is 01:02:05,
     * while 65,000 ms gives 01:05. Hours wrap at 24.
     */
    public static String formatTime(int millis) {
        String seconds = "";
        String minutes = "";
        String hours = "";
        int time = millis / 1000;
        int secondPart = time % 60;
        time /= 60;
        int minutePart = time % 60;
        int hourPart = (time / 60) % 24;
        if (secondPart < 10) {
            seconds = "0";
        }
        seconds = seconds + secondPart;
        if (minutePart < 10) {
            minutes = "0";
        }
        minutes = minutes + minutePart;
        if (hourPart < 10) {
            hours = "0";
        }
        hours = hours + hourPart;
        String result = minutes + ":" + seconds;
        // Hours are only shown when non-zero
        if (hourPart != 0) {
            result = hours + ":" + result;
        }
        // Negative input gives negative parts, such as 0-5 for -5000 ms, and this check turns such
        // text into 00:00.
        if (result.contains("-")) {
            return "00:00";
        }
        return result;
    }

    /**
     * Returns 1 only when the display is wider than it is tall, so a square display counts as
     * portrait.
     */
    public static int isLandscape() {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            return 1;
        }
        return 0;
    }

    public static int getScreenSizeType() {
        String configName = appContext.getResources().getString(R.string.screen_size);
        boolean isLandscape = isLandscape() == 1;


        if (configName.equals("regular") && !isLandscape) {
            return 0; // Regular Portrait
        } else if (configName.equals("regular") && isLandscape) {
            return 1; // Regular Landscape
        } else if (configName.equals("small_tablet") && !isLandscape) {
            return 2; // SmallTablet Portrait
        } else if (configName.equals("small_tablet") && isLandscape) {
            return 3; // SmallTablet Landscape
        } else if (configName.equals("large_tablet") && !isLandscape) {
            return 4; // LargeTablet Portrait
        } else if (configName.equals("large_tablet") && isLandscape) {
            return 5; // LargeTablet Landscape
        } else if (configName.equals("xlarge_tablet") && !isLandscape) {
            return 6; // XLargeTablet Portrait
        } else if (configName.equals("xlarge_tablet") && isLandscape) {
            return 7; // XLargeTablet Landscape
        }

        return 0;
    }


    /**
     * Only codes 0 and 1 get their own counts: 2 columns for regular portrait and 6 for regular
     * landscape. Every tablet code and any unknown screen_size name get 2.
     */
    public static int getGridColumns() {
        int screentype = getScreenSizeType();

        if (screentype == 0) {
            return 2;
        } else if (screentype == 1) {
            return 6;
        }

        return 2;
    }

    public static boolean isRegularScreen() {
        return getScreenSizeType() == 0;
    }


    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(Common.this)
                .defaultDisplayImageOptions(imageOptions)
                .build();

        ImageLoader.getInstance().init(config);

        L.writeDebugLogs(false);
        L.disableLogging();
        L.writeLogs(false);

    }


    /**
     * Scales by densityDpi/160, so 10 dp on a 480 dpi screen gives 30 px.
     */
    public float dpToPx(float dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return dp * (displayMetrics.densityDpi / 160.0F);
    }

    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return this.ready;
    }

    public MusicService getMusicService() {
        return this.musicService;
    }

    public MusicDatabase getMusicDatabase() {
        return MusicDatabase.getInstance(appContext);
    }

    public PlaybackCommandHandler getPlaybackHandler() {
        return this.playbackHandler;
    }

    public Preferences getSettings() {
        return Preferences.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because Preferences.init and the PlaybackCommandHandler both receive it.
        appContext = getApplicationContext();
        Preferences.init(appContext);
        this.playbackHandler = new PlaybackCommandHandler(appContext);
        initImageLoader();
        L.writeDebugLogs(false);
    }
}
