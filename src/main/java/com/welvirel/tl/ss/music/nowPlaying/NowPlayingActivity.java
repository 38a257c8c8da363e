package com.welvirel.tl.ss.music.nowPlaying;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.Preferences;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

/**
 * The pager now-playing screen: one NowPlayingFragment page per queued song, on the playing one,
 * over the NowPlayingBottomBarFragment. The pages read their songs from songList: the service's
 * queue while it runs, otherwise the saved queue.
 */
public class NowPlayingActivity extends AppCompatActivity {

    public ArrayList<Song> songList;
    private ViewPager pager;
    private NowPlayingPagerAdapter pagerAdapter;
    private Common app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_now_playing);
        app = (Common) getApplicationContext();
        // Set before the adapter is made, because the pages read their songs from songList.
        songList = app.isReady() ? app.getMusicService().getQueue() : app.getMusicDatabase().getQueue();

        pager = findViewById(R.id.now_playing_pager);
        pagerAdapter = new NowPlayingPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // On recreation the fragment manager restores the bottom bar itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.now_playing_bottom_bar, new NowPlayingBottomBarFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the page of the playing song, or of the saved one.
        if (app.isReady()) {
            // Refreshed only while the service runs; otherwise the queue read in onCreate stays.
            songList = app.getMusicService().getQueue();
            pagerAdapter.notifyDataSetChanged();
        }
        // Jumps without animation. While the service is not ready, the saved position is used, or
        // 0 if none was saved.
        pager.setCurrentItem(app.isReady() ? app.getMusicService().getQueuePosition()
                : Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0), false);
    }
}
