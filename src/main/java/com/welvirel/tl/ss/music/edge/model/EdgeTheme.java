package com.welvirel.tl.ss.music.edge.model;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The colours of one edge-bar style (R.style.Bar*): its background and text colour.
 */
public class EdgeTheme {
    private final int styleRes;
    private final int backgroundColor;
    private final int textColor;

    public EdgeTheme(Context context, int styleRes) {
        this.styleRes = styleRes;
        TypedArray a = context.obtainStyledAttributes(styleRes,
                new int[]{android.R.attr.textColor, android.R.attr.colorBackground});
        textColor = a.getColor(0, 0xFFFFFFFF);
        backgroundColor = a.getColor(1, 0xFF000000);
        a.recycle();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getStyleRes() {
        return styleRes;
    }
}
