/*
 * Chooses whether the wave's starting baseline sits on the top or bottom edge.
 */
package com.welvirel.tl.ss.music.edge.model.visuaeffect.wave;

public enum WavePosition {
    TOP,
    BOTTOM
}
