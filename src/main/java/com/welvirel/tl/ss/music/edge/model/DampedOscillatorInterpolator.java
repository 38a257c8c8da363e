/*
 * Eases animations with the damped cosine 1 - e^(-t/decay)·cos(frequency·t), using decay 0.5 and
 * frequency 5: it starts at 0, overshoots past 1 and settles near 1, e.g. about 0.96 at t=1.
 */
package com.welvirel.tl.ss.music.edge.model;

import android.view.animation.Interpolator;

public class DampedOscillatorInterpolator implements Interpolator {
    private double decay = 1d;
    private double frequency = 10d;
    public DampedOscillatorInterpolator() {
        decay = 0.5d;
        frequency = 5d;
    }

    @Override
    public final float getInterpolation(float input) {
        return (float) ((-1 * Math.pow(Math.E, -input / decay) * Math.cos(frequency * input)) + 1);
    }
}
