/*
 * Supplies pages for the now-playing pager. The page count is the size of the live service queue
 * when the app is ready; otherwise it is the activity's songList size. A NullPointerException from
 * either lookup gives 0 pages.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.welvirel.tl.ss.music.Common;

/**
 * Adapter used to page songs on the now playing screen.
 *
 * Pager over the playing song list; each page is a NowPlayingFragment told its index through
 * the "POSITION" argument.
 */
public class NowPlayingPagerAdapter extends FragmentPagerAdapter {
    private Common app;
    private NowPlayingActivity activity;
    /**
     * Holds the fragment most recently built by getItem; the pager also builds neighbouring pages
     * this way, so this is not always the page on screen.
     */
    Fragment currentFragment;

    public NowPlayingPagerAdapter(NowPlayingActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.activity = activity;
        app = (Common) Common.getAppContext();
    }

    @Override
    public Fragment getItem(int position) {
        currentFragment = new NowPlayingFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", position);
        currentFragment.setArguments(bundle);
        return currentFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // Before the service or the activity's songList exists, the NullPointerException is caught
        // and the count is 0, leaving the pager empty.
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
