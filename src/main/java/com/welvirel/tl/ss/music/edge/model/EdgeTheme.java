/*
 * Reads a style resource's background and text colours once, at construction, and keeps them with
 * the style's id; the object never changes afterwards.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The colours of one of the panel's Bar* styles: its background colour and its text colour.
 */
public class EdgeTheme {

    private static final int[] ATTRS = {android.R.attr.colorBackground, android.R.attr.textColor};

    private final int styleRes;
    private final int backgroundColor;
    private final int textColor;

    public EdgeTheme(Context context, int styleRes) {
        this.styleRes = styleRes;
        TypedArray values = context.obtainStyledAttributes(styleRes, ATTRS);
        // Indexes 0 and 1 follow the order of ATTRS; a style lacking either attribute falls back
        // to a white background or black text.
        backgroundColor = values.getColor(0, Color.WHITE);
        textColor = values.getColor(1, Color.BLACK);
        values.recycle();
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
