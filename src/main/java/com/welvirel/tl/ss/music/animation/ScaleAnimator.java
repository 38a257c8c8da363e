package com.welvirel.tl.ss.music.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Scales a view on both axes from one factor to another over the given time.
 */
public class ScaleAnimator {
    /**
     * One set, so both axes start and end together and the listener hears the set as a whole.
     */
    private final AnimatorSet set = new AnimatorSet();

    public ScaleAnimator(View view, long durationMs, float from, float to, Animator.AnimatorListener listener) {
        set.playTogether(ObjectAnimator.ofFloat(view, View.SCALE_X, from, to),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, from, to));
        set.setDuration(durationMs);
        // The listener may be null.
        if (listener != null) {
            set.addListener(listener);
        }
    }

    public void start() {
        set.start();
    }
}
