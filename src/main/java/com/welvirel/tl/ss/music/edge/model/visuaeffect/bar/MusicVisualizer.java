/*
 * Draws three filled bars whose tops jump to random heights, giving a simple animated equalizer
 * look. A self-reposting Runnable calls invalidate every 250 ms, and each onDraw picks new random
 * tops. The loop starts as soon as the view is constructed. It restarts when the window becomes
 * visible and stops when the window is GONE. onSizeChanged stores the size that sets the bar
 * positions.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ssms.slc.oneui3.R;

import java.util.Random;

public class MusicVisualizer extends View {
    Paint barPaint;
    int viewHeight;
    int viewWidth;
    Random random;
    // Redraws the bars every 250 ms
    private Runnable refreshTask =  new Runnable() {
        public void run() {
            MusicVisualizer.this.postDelayed(this, 250);
            MusicVisualizer.this.invalidate();
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.barPaint = new Paint();
        this.random = new Random();
        this.barPaint.setStyle(Paint.Style.FILL);
        this.barPaint.setColor(getResources().getColor(R.color.white));
        // Removing before posting keeps a single loop, since a second post would start a parallel
        // chain and double the redraw rate.
        removeCallbacks(this.refreshTask);
        post(this.refreshTask);
    }

    /**
     * With the pixel unit, applyDimension returns the value as given, so every coordinate here
     * stays in plain pixels.
     */
    private int dpToPx(int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) i, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar is one fifth of the width, offset by 0, 5 and 10 px. For a width of 500 the
        // bars span 100–200, 205–305 and 310–410. Each top is random in [0, height/1.2), so every
        // bar is at least about a sixth of the height tall.
        canvas.drawRect((float) dpToPx((this.viewWidth / 5) * 1 + 0), (float) dpToPx(this.random.nextInt((int) (((float) getHeight()) / 1.2f))), (float) dpToPx((this.viewWidth / 5) * 2 + 0), (float) dpToPx(this.viewHeight), this.barPaint);
        canvas.drawRect((float) dpToPx((this.viewWidth / 5) * 2 + 5), (float) dpToPx(this.random.nextInt((int) (((float) getHeight()) / 1.2f))), (float) dpToPx((this.viewWidth / 5) * 3 + 5), (float) dpToPx(this.viewHeight), this.barPaint);
        canvas.drawRect((float) dpToPx((this.viewWidth / 5) * 3 + 10), (float) dpToPx(this.random.nextInt((int) (((float) getHeight()) / 1.2f))), (float) dpToPx((this.viewWidth / 5) * 4 + 10), (float) dpToPx(this.viewHeight), this.barPaint);
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.viewHeight = dpToPx(i2);
        this.viewWidth = dpToPx(i);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE leaves the loop running.
        if (visibility == View.VISIBLE) {
            removeCallbacks(this.refreshTask);
            post(this.refreshTask);
        } else if (visibility == View.GONE) {
            removeCallbacks(this.refreshTask);
        }
    }

    /**
     * Applies the new paint color and repaints at once, without waiting for the next tick.
     */
    public void setColor(int i) {
        this.barPaint.setColor(i);
        invalidate();
    }
}
