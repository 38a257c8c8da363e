package com.welvirel.tl.ss.music.edge.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour picker bar: the upper half picks a hue (positions 0 to 100), the lower half the
 * alpha (positions 0 to 255). The listener hears both positions and the colour they make.
 */
public class ColorSeekBar extends View {
    private static final int MAX_COLOR_POSITION = 100;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorBarPosition;
    private int alphaBarPosition = 255;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) (48 * context.getResources().getDisplayMetrics().density));
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_COLOR_POSITION, position));
        DebugLog.logMessage("colorBarPosition " + colorBarPosition);
        invalidate();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(255, position));
        invalidate();
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        float hue = 360f * colorBarPosition / MAX_COLOR_POSITION;
        return Color.HSVToColor(alphaBarPosition, new float[]{hue, 1f, 1f});
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = Math.max(1, getWidth());
        float half = getHeight() / 2f;
        for (int x = 0; x < w; x += 4) {
            paint.setColor(Color.HSVToColor(new float[]{360f * x / w, 1f, 1f}));
            canvas.drawRect(x, 0, x + 4, half - 2, paint);
            paint.setColor(Color.argb(255 * x / w, 0, 0, 0));
            canvas.drawRect(x, half + 2, x + 4, getHeight(), paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle((float) w * colorBarPosition / MAX_COLOR_POSITION, half / 2, half / 3, paint);
        canvas.drawCircle((float) w * alphaBarPosition / 255, half * 1.5f, half / 3, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float fraction = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
        if (event.getY() < getHeight() / 2f) {
            colorBarPosition = Math.round(fraction * MAX_COLOR_POSITION);
        } else {
            alphaBarPosition = Math.round(fraction * 255);
        }
        invalidate();
        if (listener != null) {
            listener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
        return true;
    }

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }
}
