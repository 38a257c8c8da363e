package com.welvirel.tl.ss.music.library.touch;

import android.support.v7.widget.RecyclerView;

/**
 * Starts the drag of a row, for example when its handle is touched.
 */
public interface DragStartListener {

    /**
     * Given the holder of the row whose drag should begin.
     */
    void startDrag(RecyclerView.ViewHolder viewHolder);
}
