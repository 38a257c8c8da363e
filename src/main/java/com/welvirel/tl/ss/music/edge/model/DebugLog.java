/*
 * Writes informational log lines under one tag, only when the private static flag is true; the
 * flag starts false and has no setter, so both methods print nothing until it is changed in this
 * class.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.util.Log;
import android.view.View;

class DebugLog {

    private static boolean enabled = false;

    public static void logMessage(String message) {
        if (enabled) {
            Log.i("ColorSeekBarLib", message);
        }
    }

    /**
     * Logs the name of a View.MeasureSpec mode constant; any other int is logged as its decimal
     * value.
     */
    public static void logMeasureSpec(int mMode) {
        if (enabled) {
            switch (mMode) {
                case View.MeasureSpec.AT_MOST:
                    Log.i("ColorSeekBarLib", "AT_MOST");
                    break;
                case View.MeasureSpec.EXACTLY:
                    Log.i("ColorSeekBarLib", "EXACTLY");
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    Log.i("ColorSeekBarLib", "UNSPECIFIED");
                    break;
                default:
                    Log.i("ColorSeekBarLib", String.valueOf(mMode));
                    break;
            }
        }
    }

}
