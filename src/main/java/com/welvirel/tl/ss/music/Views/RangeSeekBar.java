/*
 * Keeps the two thumbs as fractions of the range, normalizedMin and normalizedMax in 0..1, with
 * min never above max, and converts them to the caller's number type only when values are read.
 * The setters and the touch handler both write those fractions and call invalidate, and onDraw
 * maps them to pixels through toX. Only the touch handler calls the listener, once for every event
 * it receives, including the lift.
 */
package com.welvirel.tl.ss.music.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that picks a range between an absolute minimum and maximum. A touch moves
 * the nearer thumb; the listener hears each change of the selected range.
 */
public class RangeSeekBar<T extends Number> extends View {
    private final double absoluteMin;
    private final double absoluteMax;
    /**
     * Only the runtime class of the minimum value is kept, so that toValue can box its results in
     * that same class.
     */
    private final T type;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Set on ACTION_DOWN and kept for the move and up events that follow, so a drag stays on one
     * thumb and stops where it meets the other.
     */
    private boolean draggingMin;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.type = absoluteMinValue;
        this.absoluteMin = absoluteMinValue.doubleValue();
        this.absoluteMax = absoluteMaxValue.doubleValue();
        // Ten density-independent pixels, so the thumb has the same physical size on any screen;
        // the view asks for three radii of height.
        this.thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current max. When raising both ends, set the max first, or a new min
        // above the old max is pinned to the old max.
        normalizedMin = Math.min(normalize(value.doubleValue()), normalizedMax);
        invalidate();
    }

    /**
     * Clamped to the current min, mirroring setSelectedMinValue.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalize(value.doubleValue()), normalizedMin);
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(double value) {
        // A range of zero width would divide by zero below, so every value maps to the left end.
        if (absoluteMax == absoluteMin) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (value - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Integer and Long results are rounded: with a range of 0..10, a fraction of 0.26 gives
        // 2.6 and returns 3. Types other than the four tested come back as a Double.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (type instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (type instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (type instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float toX(double normalized) {
        // Thumb centres stay one radius inside each edge: with a width of 200 and a radius of 10,
        // a fraction of 0.5 lands at 10 + 0.5 * 180 = 100.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    /** As wide as it may be, as high as its minimum height (room for the thumbs). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(0xFF9E9E9E);
        paint.setStrokeWidth(thumbRadius / 3);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(0xFFFF5722);
        canvas.drawLine(toX(normalizedMin), y, toX(normalizedMax), y, paint);
        canvas.drawCircle(toX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toX(normalizedMax), y, thumbRadius, paint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The inverse of toX, clamped to 0..1; Math.max(1f, ...) keeps the divisor positive when
        // the view is narrower than two thumbs.
        double touched = Math.max(0d, Math.min(1d, (event.getX() - thumbRadius) / Math.max(1f, getWidth() - 2 * thumbRadius)));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The nearer thumb is picked, and a tie goes to the min thumb.
            draggingMin = Math.abs(touched - normalizedMin) <= Math.abs(touched - normalizedMax);
        }
        if (draggingMin) {
            normalizedMin = Math.min(touched, normalizedMax);
        } else {
            normalizedMax = Math.max(touched, normalizedMin);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
        // Returning true claims the whole gesture, so the move and up events keep arriving here.
        return true;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
