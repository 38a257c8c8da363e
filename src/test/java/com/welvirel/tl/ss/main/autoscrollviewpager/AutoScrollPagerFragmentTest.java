/*
 * Replaces the banner image URLs with four local files, hosts AutoScrollPagerFragment in a bare
 * FragmentActivity, and checks the shown title and what a tap opens. Advancing the main looper by
 * 4.5 s per step must move the banners 1, 2, 3 and back to 0. The last part finishes the
 * wrap-around slide by hand and checks that scrolling carries on to page 1.
 */
package com.welvirel.tl.ss.main.autoscrollviewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.ssms.slc.oneui3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AutoScrollPagerFragmentTest {

    /**
     * Down and up at (10,10), 10 ms apart, then returns the data URI of the next started activity;
     * a tap that starts nothing leaves no intent to read.
     */
    private static String tapAndGetListing(FragmentActivity activity, View pager) {
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void bannersTurnByThemselvesLoopAndATapOpensTheShownAppsListing() {
        // The URLs must be set before the fragment is created; there are four, one for each banner
        // the loop visits.
        AutoScrollPagerFragment.IMAGE_URLS = new String[]{"file:///b0.png", "file:///b1.png", "file:///b2.png", "file:///b3.png"};
        Robolectric.setupContentProvider(PicassoProvider.class, "com.ssms.slc.oneui3.com.squareup.picasso");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AutoScrollPagerFragment()).commitNow();
        View pager = activity.findViewById(R.id.pager);
        TextView title = activity.findViewById(R.id.title);

        assertEquals(AutoScrollPagerFragment.TITLES[0], title.getText().toString());
        assertEquals("market://details?id=" + AutoScrollPagerFragment.PACKAGE_NAMES[0], tapAndGetListing(activity, pager));

        for (int page : new int[]{1, 2, 3, 0}) {
            // Each 4.5 s of looper time moves one page, and after page 3 the fourth step lands
            // back on page 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
            assertEquals(AutoScrollPagerFragment.TITLES[page], title.getText().toString());
        }
        // The slide onto the copy of page 0 ends; Robolectric draws no frames, so its frame steps run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        pager.computeScroll();
        pager.computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Once the slide onto the copy of page 0 settles, auto-scrolling must continue to page 1,
        // and a tap must open page 1's listing.
        assertEquals(AutoScrollPagerFragment.TITLES[1], title.getText().toString());
        assertEquals("market://details?id=" + AutoScrollPagerFragment.PACKAGE_NAMES[1], tapAndGetListing(activity, pager));
    }
}
