/*
 * A self-driving Android view: frameTicker invalidates it every 250 ms, and each onDraw call
 * advances one animation frame, so the pace depends on draw count, not elapsed time. Every
 * frameDelay draws, onDraw picks fresh random target heights. Each draw then moves the points in a
 * straight line from previousY toward targetY and rebuilds a smooth path through them. startFadeIn
 * and startFadeInWithDrawable show the view and start the ticker. stopAnimating makes the next few
 * target rounds swing wider until the view hides itself and removes the ticker. The point arrays
 * are sized in initialize, and their x positions are laid out on the first draw.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.welvirel.tl.ss.music.AppAttrs;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.ssms.slc.oneui3.R;

import java.util.Random;

/**
 * Draws a wave of pointCount + 1 points joined by cubic curves. Every frameDelay frames new random
 * heights are picked, the points ease toward them, and the colour steps through colorResIds once
 * per draw until setColor gives one.
 */
public class MusicVisualizerWave extends View {
    /**
     * Scales the point count in initialize: 53 * density, truncated, with a minimum of 3.
     */
    private float density = 0.25f;

    private float strokeWidth = 6f;

    private AnimationSpeed speed = AnimationSpeed.MEDIUM;

    /**
     * Largest random drop of a target below the top, passed through DisplayUtils.dpToPx; it stays
     * 0 when no styled attributes are read, and onDraw then uses 1.
     */
    private int amplitude;

    private WavePosition position = WavePosition.BOTTOM;

    protected WaveStyle style = WaveStyle.FILL;

    Paint paint;

    private Path wavePath;

    /**
     * Stays -1 until the first draw measures the canvas; onDraw treats -1 as the signal to lay out
     * the points.
     */
    private float segmentWidth;

    private PointF[] currentPoints;

    /**
     * Bezier control points for the curve that ends at point i; index 0 is filled but never used.
     */
    private PointF[] controlStart;

    private PointF[] controlEnd;

    /**
     * previousY and targetY hold the start and end height of the current easing step, one per
     * point.
     */
    private float[] previousY;

    private float[] targetY;

    private Rect clipBounds;

    private boolean drawing = true;

    private boolean fadingOut = false;

    private int pointCount;

    private Random random;

    /**
     * Draws per easing step, set from speed by setAnimationSpeed.
     */
    private int frameDelay;

    /**
     * Counts draws within the current step; 0 means new targets are due on the next draw.
     */
    private int frameIndex;


    public MusicVisualizerWave(Context context) {
        this(context, null);
    }

    public MusicVisualizerWave(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext()
                .getTheme()
                .obtainStyledAttributes(
                        attrs,
                        AppAttrs.VisualizerStyleable.BaseVisualizer,
                        0, 0);

        // Attributes are read by index into BaseVisualizer; if none come back, the field defaults
        // stay.
        if (a != null && a.length() > 0) {
            try {

                density = a.getFloat(1, 0.25f);
                strokeWidth = a.getDimension(6, 6f);
                amplitude = a.getInteger(3, 40);

                String value = a.getString(5);
                // Any non-empty value other than outline, in any letter case, gives FILL.
                if (value != null && !value.equals("")) {
                    value = value.toLowerCase();
                    if (value.equals("outline")) {
                        this.style = WaveStyle.OUTLINE;
                    } else {
                        this.style = WaveStyle.FILL;
                    }
                }

                value = a.getString(2);
                if (value != null && !value.equals("")) {
                    value = value.toLowerCase();
                    if (value.equals("top")) {
                        this.position = WavePosition.TOP;
                    } else {
                        this.position = WavePosition.BOTTOM;
                    }
                }

                value = a.getString(4);
                if (value != null && !value.equals("")) {
                    // Unrecognised text falls back to MEDIUM rather than keeping the earlier
                    // speed.
                    this.speed = AnimationSpeed.MEDIUM;
                    value = value.toLowerCase();
                    if (value.equals("slow")) {
                        this.speed = AnimationSpeed.SLOW;
                    } else if (value.equals("fast")) {
                        this.speed = AnimationSpeed.FAST;
                    }
                }
            } finally {
                // Runs in finally so the array is returned even if a getter throws.
                a.recycle();
            }
        }


        paint = new Paint();

        paint.setStrokeWidth(this.strokeWidth);

        // Comes after attribute parsing so the parsed style decides between filling and stroking.
        paint.setStyle(style == WaveStyle.FILL ? Paint.Style.FILL : Paint.Style.STROKE);

        paint.setColor(getContext().getResources().getColor(R.color.color41));

        // Must follow attribute parsing because it reads density and speed.
        initialize();

        removeCallbacks(frameTicker);

    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, getResources().getDisplayMetrics());
    }

    private void initialize() {
        // With the default density 0.25 this gives (int) 13.25 = 13, so there are 14 points and 13
        // segments.
        pointCount = (int) (53 * density);
        if (pointCount < 3) {
            pointCount = 3;
        }

        segmentWidth = -1;
        frameIndex = 0;

        setAnimationSpeed(this.speed);

        random = new Random();

        clipBounds = new Rect();
        wavePath = new Path();

        previousY = new float[pointCount + 1];
        targetY = new float[pointCount + 1];

        currentPoints = new PointF[pointCount + 1];

        controlStart = new PointF[pointCount + 1];
        controlEnd = new PointF[pointCount + 1];

        for (int i = 0; i < currentPoints.length; i++) {
            currentPoints[i] = new PointF();
            controlStart[i] = new PointF();
            controlEnd[i] = new PointF();
        }
    }

    /**
     * onDraw steps through these ten colours, one per draw.
     */
    int[] colorResIds = {R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10, R.color.color1, R.color.color2};
    int colorIndex = 0;
    /**
     * Once setColor runs, onDraw stops overwriting the paint colour, though colorIndex keeps
     * advancing for the gradient.
     */
    private boolean colorSet = false;


    public void stopAnimating() {
        // Only sets a flag; onDraw does the hiding over the next rounds, so the ticker must still
        // be running.
        fadingOut = true;
        stopped = false;
    }

    public void startFadeInWithDrawable(GradientDrawable drawable) {
        gradient = drawable;
        // Clearing any pending tick first keeps a second loop from starting, which would double
        // the redraw rate.
        removeCallbacks(frameTicker);

        fadingOut = false;
        setVisibility(View.VISIBLE);
        this.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
        post(frameTicker);
    }

    public void startFadeIn() {
        removeCallbacks(frameTicker);

        fadingOut = false;
        setVisibility(View.VISIBLE);
        this.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fadein));
        post(frameTicker);
    }

    private boolean stopped = false;
    private int pendingIndex = -1;

    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {

            // Reposting before invalidate keeps a steady 250 ms cadence; the loop ends only
            // through removeCallbacks.
            postDelayed(this, 250L);

            invalidate();
        }
    };

    GradientDrawable gradient;


    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {


        if (!colorSet) {
            paint.setColor(getContext().getResources().getColor(colorResIds[colorIndex]));
        }
        try {

            // When the view was started with startFadeIn, gradient is null; the exception is
            // caught and printed so drawing goes on.
            gradient.setColors(new int[]{getContext().getResources().getColor(colorResIds[colorIndex]), getContext().getResources().getColor(colorResIds[colorIndex])});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Moves on one colour per draw and wraps to 0 after the tenth.
        colorIndex++;
        if (colorIndex >= colorResIds.length) {
            colorIndex = 0;
        }

        if (segmentWidth == -1) {
            canvas.getClipBounds(clipBounds);

            // This is integer division: a 1080 px canvas with 13 segments gives 83, so the last
            // point lands at left + 1079.
            segmentWidth = canvas.getWidth() / this.pointCount;

            for (int i = 0; i < currentPoints.length; i++) {
                float x = clipBounds.left + i * segmentWidth;
                // Every point starts flat on the edge chosen by position.
                float y = position == WavePosition.TOP ? clipBounds.top : clipBounds.bottom;

                previousY[i] = y;
                targetY[i] = y;
                currentPoints[i].set(x, y);
            }
        }


        if (drawing) {
            wavePath.rewind();

            if (frameIndex == 0) {
                // Sampled before the targets are replaced, so the last point next heads to a
                // height that another point held before this round.
                float y = targetY[random.nextInt(pointCount)];
                // Clamped to at least 1 so the nextInt bound below is never built from a zero or
                // negative amplitude.
                int amp = amplitude > 0 ? amplitude : 1;

                if (fadingOut) {
                    fadeStep++;
                    // During a fade each round multiplies the swing: with amplitude 40, rounds use
                    // 80, 120 and then 160, and on that last round the view is hidden, the ticker
                    // removed and fadeStep reset.
                    amp = amp * fadeStep;


                    if (fadeStep == 4) {
                        fadeStep = 1;
                        setVisibility(View.GONE);
                        removeCallbacks(frameTicker);
                    }
                }

                for (int i = 0; i < currentPoints.length; i++) {
                    int p = random.nextInt(DisplayUtils.dpToPx(getContext(), amp));
                    // Measured down from the top edge whatever the position, so targets fall in
                    // [top, top + bound).
                    float ty = clipBounds.top + p;

                    previousY[i] = targetY[i];
                    targetY[i] = ty;
                }

                targetY[currentPoints.length - 1] = y;
            }


            // Incremented before blending, so the fraction runs from 1/frameDelay up to exactly 1:
            // with MEDIUM (3) the points sit at one third, two thirds, then on target. The float
            // cast below keeps the fraction from being truncated to 0.
            frameIndex++;

            for (int i = 0; i < (currentPoints.length); i++) {
                currentPoints[i].y = previousY[i] + ((float) frameIndex / frameDelay) * (targetY[i] - previousY[i]);
            }

            if (frameIndex == frameDelay) {
                frameIndex = 0;
            }

            for (int i = 1; i < currentPoints.length; i++) {
                // Both control points share the segment's midpoint x and take the heights of its
                // two ends, which gives a flat tangent at every point and an S-shaped join.
                controlStart[i].set((currentPoints[i].x + currentPoints[i - 1].x) / 2, currentPoints[i - 1].y);
                controlEnd[i].set((currentPoints[i].x + currentPoints[i - 1].x) / 2, currentPoints[i].y);
            }


            wavePath.moveTo(currentPoints[0].x, currentPoints[0].y);

            for (int i = 1; i < currentPoints.length; i++) {
                wavePath.cubicTo(controlStart[i].x, controlStart[i].y,
                        controlEnd[i].x, controlEnd[i].y,
                        currentPoints[i].x, currentPoints[i].y
                );
            }

            if (style == WaveStyle.FILL) {
                // Closes the shape down to the bottom corners, so the area below the curve is
                // painted even when position is TOP.
                wavePath.lineTo(clipBounds.right, clipBounds.bottom);
                wavePath.lineTo(clipBounds.left, clipBounds.bottom);
                wavePath.close();
            }


            canvas.drawPath(wavePath, paint);

        }

        super.onDraw(canvas);
    }

    int fadeStep = 1;

    int unitCount;
    int barCount;
    int heightPx;
    int widthPx;
    int onePx;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        heightPx = dpToPx(h);
        widthPx = dpToPx(w);

        onePx = DisplayUtils.dpToPx(getContext(), 1.0F);
        unitCount = widthPx / DisplayUtils.dpToPx(getContext(), 5.0F);
        barCount = widthPx / DisplayUtils.dpToPx(getContext(), 6.0F);

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only stops the ticker; a later visibility change does not restart it, so startFadeIn
        // must be called again.
        if (visibility == View.GONE) {
            removeCallbacks(frameTicker);
        }
    }

    public void setAnimationSpeed(AnimationSpeed speed) {
        this.speed = speed;

        // Gives SLOW 4, MEDIUM 3 and FAST 2 draws per step, which depends on the declaration order
        // in AnimationSpeed.
        frameDelay = 4 - this.speed.ordinal();
    }


    public void setColor(int color) {
        // From now on onDraw keeps this colour instead of cycling colorResIds.
        colorSet = true;
        paint.setColor(color);

        invalidate();
    }

}
