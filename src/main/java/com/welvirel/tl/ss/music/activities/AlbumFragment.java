package com.welvirel.tl.ss.music.activities;

import android.support.v4.app.Fragment;

/**
 * An album page opened over NowPlayingActivity; SongListAdapter closes it when a song is picked
 * there, then pops it off the back stack.
 */
public class AlbumFragment extends Fragment {

    /** Fades the page out over 500 ms. */
    public void close() {
        if (getView() != null) {
            // This only starts the fade; the view stays attached. With no view, nothing happens.
            getView().animate().alpha(0f).setDuration(500);
        }
    }
}
