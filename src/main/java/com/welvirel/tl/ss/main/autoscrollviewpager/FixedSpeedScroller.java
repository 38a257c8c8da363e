/*
 * Scroller that scales the duration of every scroll it starts by an adjustable factor.
 */
package com.welvirel.tl.ss.main.autoscrollviewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class FixedSpeedScroller extends Scroller {
    private double speedFactor = 1.0;


    FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public double getSpeedFactor() {
        return speedFactor;
    }

    public void setSpeedFactor(double speedFactor) {
        this.speedFactor = speedFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // For example, a duration of 250 with factor 2.0 becomes 500. The product is truncated to
        // int.
        super.startScroll(startX, startY, dx, dy, (int) (duration * speedFactor));
    }
}
