/*
 * Keeps two integer positions and derives the rest from them: getColor interpolates the spectrum
 * and turns the alpha position into an alpha, onDraw paints both bars and their thumbs, and
 * onTouchEvent maps a finger's x to a position. onSizeChanged places both bar rectangles; until it
 * runs they are empty, and drawing and touch do nothing. Both setters clamp and then go through
 * onChanged, which redraws and notifies the listener.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour picker drawn as two bars: the colour bar (positions 0..100 along a spectrum) and under
 * it the alpha bar (positions 0..255, from opaque to transparent). Moving either bar, by touch or
 * by its setter, reports both positions and the picked colour to the listener.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Eleven stops give ten equal segments, each ten colour positions wide; the drawn gradient and
     * getColor both use this array as it is, so the two stay aligned.
     */
    private static final int[] COLORS = {0xFF000000, 0xFF9900FF, 0xFF0000FF, 0xFF00FF00, 0xFF00FFFF,
            0xFFFF0000, 0xFFFF00FF, 0xFFFF6600, 0xFFFFFF00, 0xFFFFFFFF, 0xFF000000};
    private static final int MAX_COLOR_POSITION = 100;
    private static final int MAX_ALPHA_POSITION = 255;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF colorRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final float barHeight;
    private final float thumbRadius;
    private int colorBarPosition;
    private int alphaBarPosition;
    /**
     * Set on ACTION_DOWN only, so a drag keeps moving the bar it began on.
     */
    private boolean movingAlpha;
    private OnColorChangeListener onColorChangeListener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in density-independent pixels: an 8 dp bar with 12 dp thumbs.
        barHeight = 8 * density;
        thumbRadius = 12 * density;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.onColorChangeListener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_COLOR_POSITION, position));
        onChanged();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_ALPHA_POSITION, position));
        onChanged();
    }

    /**
     * The spectrum colour at the colour bar's position, with the alpha of the alpha bar's.
     */
    public int getColor() {
        // Position 55 gives a unit of 5.5, so i = 5 and p = 0.5, halfway between COLORS[5] and
        // COLORS[6]. Position 100 gives a unit of 10; the clamp to length - 2 makes i = 9 with p =
        // 1, landing exactly on the last stop instead of reading past the array.
        float unit = (float) colorBarPosition / MAX_COLOR_POSITION * (COLORS.length - 1);
        int i = Math.min((int) unit, COLORS.length - 2);
        float p = unit - i;
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        // The alpha bar runs the other way: position 0 gives alpha 255, fully opaque, and 255
        // gives 0.
        return Color.argb(MAX_ALPHA_POSITION - alphaBarPosition,
                mix(Color.red(c0), Color.red(c1), p),
                mix(Color.green(c0), Color.green(c1), p),
                mix(Color.blue(c0), Color.blue(c1), p));
    }

    private static int mix(int start, int end, float p) {
        // Rounds each channel to the nearest integer: mixing 0 and 255 at p = 0.5 gives 128.
        return start + Math.round(p * (end - start));
    }

    private void onChanged() {
        DebugLog.logMessage("color " + colorBarPosition + " alpha " + alphaBarPosition);
        invalidate();
        if (onColorChangeListener != null) {
            onColorChangeListener.onColorChangeListener(colorBarPosition, alphaBarPosition, getColor());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DebugLog.logMeasureSpec(MeasureSpec.getMode(heightMeasureSpec));
        // Four thumb radii, one thumb diameter per bar, because onSizeChanged places the alpha bar
        // 2 * thumbRadius below the colour bar.
        int height = (int) (4 * thumbRadius + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Inset by one thumb radius on each side, so thumbs at position 0 and at the maximum stay
        // inside the view.
        float left = getPaddingLeft() + thumbRadius;
        float right = w - getPaddingRight() - thumbRadius;
        float colorY = getPaddingTop() + thumbRadius;
        colorRect.set(left, colorY - barHeight / 2, right, colorY + barHeight / 2);
        alphaRect.set(left, colorRect.top + 2 * thumbRadius, right, colorRect.bottom + 2 * thumbRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout, or in a view too narrow for the insets, the bars have no width and
        // nothing is drawn.
        if (colorRect.width() <= 0) {
            return;
        }
        // Null positions spread the stops evenly, matching the equal segments getColor assumes.
        paint.setShader(new LinearGradient(colorRect.left, 0, colorRect.right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(colorRect, paint);
        // Forcing full alpha shows the picked colour on the colour thumb and at the opaque end of
        // the alpha gradient, whose other end is the same colour fully transparent.
        int opaque = getColor() | 0xFF000000;
        paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque, opaque & 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(alphaRect, paint);
        paint.setShader(null);
        paint.setColor(opaque);
        canvas.drawCircle(colorRect.left + colorRect.width() * colorBarPosition / MAX_COLOR_POSITION, colorRect.centerY(), thumbRadius, paint);
        // The alpha thumb shows the colour with its chosen alpha.
        paint.setColor(getColor());
        canvas.drawCircle(alphaRect.left + alphaRect.width() * alphaBarPosition / MAX_ALPHA_POSITION, alphaRect.centerY(), thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (colorRect.width() <= 0) {
            // Returning false before layout leaves the touch to other views.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch below the middle of the two bars moves the alpha bar until it is lifted.
            movingAlpha = event.getY() > (colorRect.bottom + alphaRect.top) / 2;
        }
        RectF bar = movingAlpha ? alphaRect : colorRect;
        // The finger's x is clamped to the bar, so a drag past either end sets 0 or the maximum;
        // on a 200 px colour bar, a touch 50 px in from its left edge gives 0.25 and position 25.
        float fraction = Math.max(0, Math.min(1, (event.getX() - bar.left) / bar.width()));
        if (movingAlpha) {
            setAlphaBarPosition(Math.round(fraction * MAX_ALPHA_POSITION));
        } else {
            setColorBarPosition(Math.round(fraction * MAX_COLOR_POSITION));
        }
        return true;
    }
}
