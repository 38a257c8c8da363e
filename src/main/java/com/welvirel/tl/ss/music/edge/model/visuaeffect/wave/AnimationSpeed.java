/*
 * Wave speeds; setAnimationSpeed maps them to 4, 3 or 2 draws per step.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

public enum AnimationSpeed {
    SLOW,
    MEDIUM,
    FAST
}
