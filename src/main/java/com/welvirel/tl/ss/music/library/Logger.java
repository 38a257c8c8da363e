package com.welvirel.tl.ss.music.library;

import android.util.Log;

/**
 * Writes the app's messages to logcat; a null message, as e.getMessage() may give, is written as
 * "null".
 */
public class Logger {

    /**
     * Every entry uses this one tag, so filtering logcat by "Music" shows them all.
     */
    private static final String TAG = "Music";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
