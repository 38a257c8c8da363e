/*
 * OUTLINE strokes only the curve; FILL also closes it to the bottom edge.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

public enum WaveStyle {
    OUTLINE,
    FILL
}
