/*
 * Draws a row of thin bars whose heights change randomly on each 250 ms tick, with a new palette
 * color on every frame. onSizeChanged derives the bar width, the gap and the bar count from the
 * view width. onDraw uses those values to lay out the bars. Unlike the simpler bar view, nothing
 * runs until startAnimation is called or the window becomes visible. stopAnimation and a GONE
 * window both halt the loop. The variableHeight attribute decides whether the edge bars are kept
 * shorter than the middle ones.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welvirel.tl.ss.music.AppAttrs;
import com.welvirel.tl.ss.music.edge.display.DisplayUtils;
import com.ssms.slc.oneui3.R;

import java.util.Random;

public class MusicVisualizerCustom extends View {
    Paint barPaint;
    int barCount;
    int barGap;
    int unitCount;
    /**
     * These are resource ids, resolved to colors in onDraw. The palette advances one entry per
     * frame and wraps after the tenth.
     */
    int[] barColors = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6, R.color.color7, R.color.color8, R.color.color9, R.color.color10};
    int colorIndex = 0;
    int viewHeight;
    int viewWidth;
    Random random;
    // Redraws the bars every 250 ms
    private Runnable refreshTask =  new Runnable() {
        public void run() {
            MusicVisualizerCustom.this.postDelayed(this, 250);
            MusicVisualizerCustom.this.invalidate();
        }
    };

    boolean variableHeight;

    public MusicVisualizerCustom(Context context) {
        this(context, null);
    }

    public MusicVisualizerCustom(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray a = context.obtainStyledAttributes(attributeSet, AppAttrs.VisualizerStyleable.MyVisuaView);
        // Reads the first attribute of the MyVisuaView styleable. It defaults to true when the
        // layout does not set it.
        variableHeight = a.getBoolean(0, true);
        a.recycle();

        this.barPaint = new Paint();
        this.random = new Random();
        this.barPaint.setStyle(Paint.Style.FILL);
        // The refresh loop is not posted here, so drawing starts with startAnimation or when the
        // window becomes visible.
        removeCallbacks(this.refreshTask);
    }

    private int dpToPx(int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) i, getResources().getDisplayMetrics());
    }

    public void stopAnimation() {
        removeCallbacks(this.refreshTask);
    }

    public void startAnimation() {
        removeCallbacks(this.refreshTask);
        post(this.refreshTask);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint color is taken from the palette on every frame, and colorIndex wraps to 0
        // after the tenth color.
        this.barPaint.setColor(getResources().getColor(barColors[colorIndex]));
        colorIndex++;

        if (colorIndex >= barColors.length)
            colorIndex = 0;

        // Random.nextInt throws when its bound is zero or less, for example when height/4 is 0 for
        // a view under 4 px tall. Integer division by a zero unitCount also throws. The catch
        // drops the rest of that frame.
        try {
            // Bars start at index 2, so barCount−2 bars are drawn. Bar i spans from
            // (width/unitCount)·(i−1) + gap·(i−2) to (width/unitCount)·i + gap·(i−2). With a bar
            // width of 10 and a gap of 2, bar 2 spans 10–20 and bar 3 spans 22–32.
            for (int i = 2; i < barCount; i++) {
                if (variableHeight) {
                    // bars near both edges stay lower than the ones in the middle
                    if (i < 5) {
                        // For indexes 2–4 the top is height − random(height/4). With a height of
                        // 120 this gives a top of 91–120, so the bar is 0–29 px tall. Indexes 5–7
                        // use height/2 instead.
                        canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(getHeight() - random.nextInt(getHeight() / 4)), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                    } else if (i < 8) {
                        canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(getHeight() - random.nextInt(getHeight() / 2)), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                    } else if (i > (barCount - 5)) {
                        // This mirrors the left side. With barCount 50, indexes 46–49 get the
                        // quarter-height limit and 43–45 get the half-height limit.
                        canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(getHeight() - random.nextInt(getHeight() / 4)), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                    } else if (i > (barCount - 8)) {
                        canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(getHeight() - random.nextInt(getHeight() / 2)), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                    } else {
                        // Middle bars get a top in [0, height/1.2). With a height of 120 the top
                        // is 0–99, so the bar is 21–120 px tall.
                        canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(random.nextInt((int) (((float) getHeight()) / 1.2f))), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                    }
                } else {
                    // With variableHeight false, every bar uses the middle-bar rule.
                    canvas.drawRect((float) dpToPx((viewWidth / unitCount) * (i - 1) + (barGap * (i - 2))), (float) dpToPx(random.nextInt((int) (((float) getHeight()) / 1.2f))), (float) dpToPx((viewWidth / unitCount) * i + (barGap * (i - 2))), (float) dpToPx(viewHeight), barPaint);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.viewHeight = dpToPx(i2);
        this.viewWidth = dpToPx(i);

        barGap = DisplayUtils.dpToPx(getContext(), 1.0F);
        // If 5 dp were 10 px and 6 dp were 12 px, a width of 600 would give unitCount 60, a bar
        // width of 10 and barCount 50.
        unitCount = (viewWidth / DisplayUtils.dpToPx(getContext(), 5.0F));
        barCount = (viewWidth / DisplayUtils.dpToPx(getContext(), 6.0F));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            removeCallbacks(this.refreshTask);
            post(this.refreshTask);
        } else if (visibility == View.GONE) {
            removeCallbacks(this.refreshTask);
        }
    }

    /**
     * The color shows only until the next onDraw, which replaces it with the next palette entry.
     */
    public void setColor(int i) {
        this.barPaint.setColor(i);
        invalidate();
    }
}
