package com.welvirel.tl.ss.music.library.touch;

/**
 * An adapter told when a row is dragged to another place or swiped away.
 */
public interface ItemMoveListener {

    /**
     * True means the row moved; it becomes onMove's result.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
