package com.welvirel.tl.ss.music.edge.model;

import android.graphics.Bitmap;

/**
 * Blurs a picture for backgrounds: scales it down by scale, then runs a box blur of the given
 * radius over it (twice, which comes close to a gaussian).
 */
public class BitmapBlur {

    /** The blurred, scaled-down copy; null when there is no picture or nothing is left of it. */
    public static Bitmap blur(Bitmap source, float scale, int radius) {
        if (source == null) {
            return null;
        }
        // For example, 400x300 at scale 0.1 gives 40x30.
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        if (width < 1 || height < 1) {
            return null;
        }
        // This is copied to a mutable ARGB_8888 bitmap, because setPixels needs a mutable one and
        // the channel math assumes this layout.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows into buffer, then columns back into pixels, so the result always
        // ends in pixels.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // Averages each pixel with its neighbours up to radius away along rows or along columns.
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean rows) {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n is smaller there: with radius 2, pixel
                // 0 averages 3 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = rows ? in[line * width + k] : in[k * width + line];
                    // An unsigned shift keeps alpha in 0..255 instead of sign-extending.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                int index = rows ? line * width + i : i * width + line;
                // Integer division truncates each channel's average.
                out[index] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
