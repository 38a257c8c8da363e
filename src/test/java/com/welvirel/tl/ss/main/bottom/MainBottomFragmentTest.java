/*
 * Drives the main screen end to end. It registers four fake media files with ShadowMediaPlayer,
 * opens SSmusicActivity, taps a song in the songs tab, then uses the mini player's next, previous
 * and play/pause controls. Robolectric starts no services by itself, so deliver replays each
 * recorded startService intent into one MusicService controller. idle then lets the resulting work
 * finish before the title text or the service state is checked.
 */
package com.welvirel.tl.ss.main.bottom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainBottomFragmentTest {

    /**
     * Each of the five rounds sleeps 20 ms of real time, so other threads can post results to the
     * main looper. It then moves that looper's clock on by 200 ms, one second in all.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Sends a down and an up 10 ms apart straight to the view, so touch listeners on it run;
     * performClick would reach only a click listener.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * One controller is kept for the whole test, so every later command reaches the same service
     * instance, as the system would deliver it.
     */
    private ServiceController<MusicService> service;

    /** What the system does with each startService the app asked for: one service, started. */
    private void deliver(SSmusicActivity activity) throws InterruptedException {
        Intent started;
        // Drains the queue of startService intents recorded by the shadow application; intents for
        // any other service are taken off and ignored.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(MusicService.class.getName())) {
                // The first MusicService intent builds and creates the service; later ones are
                // handed to the existing controller with withIntent before the next start command.
                service = service == null ? Robolectric.buildService(MusicService.class, started).create()
                        : service.withIntent(started);
                service.startCommand(0, 1);
            }
        }
        idle();
    }

    @Test
    public void tappingASongPlaysItAndTheMiniPlayersButtonsWork() throws Exception {
        TestLibrary library = new TestLibrary().withFourSongs();
        for (String song : new String[]{library.rockFolder + "/Alpha", library.rockFolder + "/Bravo",
                library.jazzFolder + "/Charlie", library.jazzFolder + "/Delta"}) {
            // ShadowMediaPlayer needs media info for each data source it is given; every song gets
            // a duration of 10000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song + ".mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Picasso takes its context from this provider, so it is registered under the app's
        // authority before the activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        SSmusicActivity activity = Robolectric.buildActivity(SSmusicActivity.class).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.main_all_viewpager);
        // The songs list is in the pager's third fragment; its row views exist because setup and
        // idle have already laid it out.
        RecyclerView songs = ((LauncherPagerAdapter) pager.getAdapter()).getFragment(2).getView().findViewById(R.id.recyclerView);
        TextView title = activity.findViewById(R.id.title_text);

        songs.findViewHolderForAdapterPosition(2).itemView.performClick();   // Bravo
        deliver(activity);
        assertEquals("Bravo", title.getText().toString());

        tap(activity.findViewById(R.id.main_next));
        deliver(activity);
        // Next moves from the rock folder's Bravo to the jazz folder's Charlie, so the queue
        // follows the list's order across folders.
        assertEquals("Charlie", title.getText().toString());
        tap(activity.findViewById(R.id.main_previous));
        deliver(activity);
        assertEquals("Bravo", title.getText().toString());
        tap(activity.findViewById(R.id.main_playpause));
        deliver(activity);
        // Play/pause is checked on the service itself rather than on the mini player's icon.
        assertEquals(false, service.get().isPlaying());
    }
}
