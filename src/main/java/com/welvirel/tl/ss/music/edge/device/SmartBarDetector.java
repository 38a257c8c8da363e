package com.welvirel.tl.ss.music.edge.device;

import android.os.Build;

import java.lang.reflect.Method;

public class SmartBarDetector {
    /**
     * Detect smart bar availability.
     *
     * @return true if it is presented on device
     */
    public static boolean hasSmartBar() {
        // A missing method makes getMethod throw NoSuchMethodException, so reaching the null check
        // means the method exists.
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            if (method != null) {
                return true;
            }
        } catch (Exception e) {
            // no SmartBar API on this build
        }
        return false;
    }
}
