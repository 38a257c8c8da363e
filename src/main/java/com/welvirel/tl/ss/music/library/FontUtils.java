/*
 * Caches typefaces from assets by name so each file is read once; the lock on the map lets several
 * threads ask at once without loading the same font twice.
 */
package com.welvirel.tl.ss.music.library;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the typefaces kept in assets as "&lt;name&gt;.ttf", each once per process.
 */
public class FontUtils {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String name) {
        synchronized (cache) {
            Typeface typeface = cache.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), name + ".ttf");
                cache.put(name, typeface);
            }
            return typeface;
        }
    }
}
