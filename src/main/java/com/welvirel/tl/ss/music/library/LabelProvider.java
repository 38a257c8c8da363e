package com.welvirel.tl.ss.music.library;

/**
 * An adapter that names its rows for the fast scroller's bubble.
 */
public interface LabelProvider {

    /**
     * This gives the bubble text for the row at that adapter position.
     */
    String getLabel(int position);
}
