package com.welvirel.tl.ss.music.nowPlaying;

import android.support.v7.app.AppCompatActivity;

/**
 * The pager now-playing screen (its pages come with the now-playing issue). Here it is the
 * screen PlaybackCommandHandler opens.
 */
public class NowPlayingActivity extends AppCompatActivity {
}
