/*
 * Puts a FastScrollerSong beside a RecyclerView of 30 songs and checks the letter its handle
 * shows. One test builds the scroller with a context only and drags it; the other passes null
 * attributes and scrolls the list to its end. show builds the list and adapter, hooks the scroller
 * to the list, and idles so that both are laid out.
 */
package com.welvirel.tl.ss.music.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songs.SimpleSongAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FastScrollerSongTest {

    private Activity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** 29 songs called "Song n" then "Zed", listed beside the scroller. */
    private FastScrollerSong show(FastScrollerSong scroller) {
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            songs.add(new Song(i, i < 29 ? "Song " + i : "Zed", "Album", 1, "Artist", 1, "/m/" + i + ".mp3", i, 1000));
        }
        SimpleSongAdapter adapter = new SimpleSongAdapter(activity, true);
        adapter.setSongs(songs);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        root.addView(scroller);
        // The scroller is linked to the list before the content is set and laid out.
        scroller.setRecyclerView(list);
        activity.setContentView(root);
        idle();
        return scroller;
    }

    private static void idle() {
        // Moves the main looper on 100 ms, so layout and work posted from it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aScrollerMadeInCodeTakesADrag() {
        FastScrollerSong scroller = show(new FastScrollerSong(activity));
        // A down at the scroller's right edge, halfway down, must be consumed. At that height the
        // handle falls on a middle row, and every row but the last starts with "S".
        assertTrue(scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                scroller.getWidth() - 1, scroller.getHeight() / 2f, 0)));
        assertEquals("S", ((TextView) scroller.findViewById(R.id.fastscroller_handle)).getText().toString());
    }

    @Test
    public void scrolledToTheEndItShowsTheLastSongsLetter() {
        FastScrollerSong scroller = show(new FastScrollerSong(activity, null));
        list.scrollToPosition(29);
        idle();
        // Only the last of the 30 songs is "Zed", so at the end of the list the handle shows "Z".
        assertEquals("Z", ((TextView) scroller.findViewById(R.id.fastscroller_handle)).getText().toString());
    }
}
