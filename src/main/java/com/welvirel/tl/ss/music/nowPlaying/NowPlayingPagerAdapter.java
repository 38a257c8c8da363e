package com.welvirel.tl.ss.music.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.view.ViewGroup;

import com.welvirel.tl.ss.music.Common;

/**
 * Adapter used to page songs on the now playing screen.
 *
 */
public class NowPlayingPagerAdapter extends n {
    /**
     * Pager over the playing song list; each page is a NowPlayingFragment told its index through
     * the "POSITION" argument.
     */
    private Common app;
    private NowPlayingActivity activity;
    Fragment currentFragment;

    public NowPlayingPagerAdapter(NowPlayingActivity mActivity, j mFragmentManager) {
        super(mFragmentManager);
        this.activity = mActivity;
        app = (Common) Common.getAppContext();
    }

    @Override
    public Fragment a(int position) {
        currentFragment = new NowPlayingFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        currentFragment.g(bundle);
        return currentFragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
    }

    /**
     * Uses the service list when ready, otherwise the activity's list; a null along either path
     * gives zero pages.
     */
    @Override
    public int b() {
        try {
            if (app.isReady()) {
                return app.getMusicService().getQueue().size();
            } else
                return activity.songList.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
