package com.welvirel.tl.ss.music.listeners;

import android.view.View;

/**
 * Told when the overflow icon of a song row is tapped.
 */
public interface SongOverflowListener {

    /**
     * view is the tapped icon; position is the row's place in the list.
     */
    void onOverflowClick(View view, int position);
}
