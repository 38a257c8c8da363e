package com.welvirel.tl.ss.music.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and saved state, kept in the default SharedPreferences under each key's name.
 * Common.onCreate hands it the application context through init; the library classes read that
 * context from here too.
 */
public class Preferences {

    /**
     * Values are stored under each constant's name(), so renaming a constant orphans its saved
     * value. A key read as another type than it was written with throws ClassCastException.
     */
    public enum PrefKey {
        // int
        REPEAT_MODE, SHUFFLE_MODE, CURRENT_SONG_POSITION, SONG_CURRENT_SEEK_DURATION,
        SONG_TOTAL_SEEK_DURATION, LAST_PAGE_USED, LAUNCH_COUNT, LAUNCH_SCAN_SET,
        RECENTLY_ADDED_WEEKS, NUM_SONG_PATH, REPEAT_COUNT, FLOAT_ALPHA, BG_OPA,
        // String
        SONG_SORT_ORDER, SONG_SORT_TYPE, SONG_SORT_ORDER_FAV, SONG_SORT_ORDER_GENRE,
        ARTIST_SORT_ORDER, ARTIST_SORT_TYPE, ALBUM_SORT_ORDER, ALBUM_SORT_TYPE, TITLES,
        // boolean
        CREATE_DEF_THEME, FIRST_LAUNCH, NEED_COUNT, SHOW_ON_LOCK, FADE_VOLUME_EFFECT, SORRY_USER
    }

    private static Context appContext;
    /**
     * Both fields stay null until init runs, so getInstance and getContext give null before
     * Common.onCreate.
     */
    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        // The application context outlives every activity, so holding it in a static field keeps
        // no screen alive.
        appContext = context.getApplicationContext();
        instance = new Preferences(appContext);
    }

    static Context getContext() {
        return appContext;
    }

    public static Preferences getInstance() {
        return instance;
    }

    public int getInt(PrefKey key, int defaultValue) {
        return prefs.getInt(key.name(), defaultValue);
    }

    public void putInt(PrefKey key, int value) {
        // apply writes to disk in the background; a following get already sees the new value.
        prefs.edit().putInt(key.name(), value).apply();
    }

    public String getString(PrefKey key, String defaultValue) {
        return prefs.getString(key.name(), defaultValue);
    }

    public void putString(PrefKey key, String value) {
        putString(key.name(), value);
    }

    /**
     * For keys made at run time, such as NUM_SONG_PATH followed by an index.
     */
    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(PrefKey key, boolean defaultValue) {
        return prefs.getBoolean(key.name(), defaultValue);
    }

    public void putBoolean(PrefKey key, boolean value) {
        prefs.edit().putBoolean(key.name(), value).apply();
    }

    /**
     * "hide" when the folder's songs are kept out of the lists, else "show". The state is stored
     * under the folder's path.
     */
    public String getFolderVisibility(String folder) {
        // A folder that was never stored reads "show". Folder paths share the file with the enum
        // key names.
        return prefs.getString(folder, "show");
    }
}
