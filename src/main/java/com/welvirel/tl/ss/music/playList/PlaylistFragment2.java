package com.welvirel.tl.ss.music.playList;

import android.support.v4.app.Fragment;

/**
 * A playlist page opened over NowPlayingActivity; activities.SongListAdapter closes it when a song
 * is picked there, then pops it off the back stack.
 */
public class PlaylistFragment2 extends Fragment {

    /** Fades the page out over 500 ms. */
    public void close() {
        // There is no view before onCreateView or after onDestroyView, so there is nothing to fade
        // then.
        if (getView() != null) {
            getView().animate().alpha(0f).setDuration(500);
        }
    }
}
