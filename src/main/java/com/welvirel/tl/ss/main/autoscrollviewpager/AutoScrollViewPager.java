/*
 * Gives ViewPager a wrapping InfinitePagerAdapter and maps its positions to the wrapped adapter's
 * pages with realPosition: position 0 shows the last page, count + 1 the first, and the rest are
 * shifted by one. An internal page listener jumps off the two end positions once a move settles,
 * so timed turns and swipes keep going round. Added page listeners and the click listener are
 * given real pages; a Handler posts the timed turns, and a scroller swapped in by reflection sets
 * the slide speed.
 */
package com.welvirel.tl.ss.main.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

/**
 * ViewPager that loops its pages through InfinitePagerAdapter, turns them on a timer and reports
 * taps on a page. Its listeners get real page indexes, never the padded ones.
 */
public class AutoScrollViewPager extends ViewPager {

    public interface OnPageClickListener {
        void onPageClick(AutoScrollViewPager viewPager, int position);
    }

    /**
     * The caller's adapter; its count drives realPosition and the end jumps.
     */
    private PagerAdapter wrappedAdapter;
    /**
     * Created only when setScrollFactor is first called.
     */
    private FixedSpeedScroller scroller;
    private OnPageClickListener pageClickListener;
    private int intervalMs;
    /**
     * Bound to the thread that builds the view, so turns run on the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            setCurrentItem(getCurrentItem() + 1, true);
            // Re-posts itself, so turns go on until removeCallbacks; passing the last page lands
            // on the end copy, which the idle listener resolves.
            handler.postDelayed(this, intervalMs);
        }
    };
    private final GestureDetector tapDetector;

    public AutoScrollViewPager(Context context) {
        this(context, null);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (pageClickListener != null && wrappedAdapter != null) {
                    pageClickListener.onPageClick(AutoScrollViewPager.this, realPosition(getCurrentItem()));
                }
                // The result is unused, as dispatchTouchEvent ignores what the detector returns.
                return false;
            }
        });
        // Added through super so this listener sees padded positions, not the real ones the
        // override hands out.
        super.addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a move has settled on the copy at either end, jump to the page it copies.
                int item = getCurrentItem();
                if (state == SCROLL_STATE_IDLE && wrappedAdapter != null && wrappedAdapter.getCount() > 1
                        && (item == 0 || item == wrappedAdapter.getCount() + 1)) {
                    // With 3 pages, settling on 4 maps to page 0 and jumps to 1; settling on 0
                    // maps to page 2 and jumps to 3; no animation, so the swap isn't seen.
                    setCurrentItem(realPosition(item) + 1, false);
                }
            }
        });
    }

    /** The wrapped adapter's page shown at a position of InfinitePagerAdapter. */
    private int realPosition(int position) {
        if (wrappedAdapter == null) {
            return position;
        }
        int count = wrappedAdapter.getCount();
        // With 3 pages: 0 → 2, 4 → 0, 2 → 1.
        return position == 0 ? count - 1 : position == count + 1 ? 0 : position - 1;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        wrappedAdapter = adapter;
        super.setAdapter(adapter == null ? null : new InfinitePagerAdapter(adapter));
        if (adapter != null && adapter.getCount() > 1) {
            // Starts on position 1, the first real page, so a backward swipe has the copy at 0 to
            // land on.
            setCurrentItem(1, false);
        }
    }

    @Override
    public void addOnPageChangeListener(final OnPageChangeListener listener) {
        // A wrapper is what gets registered, so each listener gets real positions.
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(realPosition(position), positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(realPosition(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    /** Stretches the time a page takes to slide by this factor. */
    public void setScrollFactor(double factor) {
        if (scroller == null) {
            scroller = new FixedSpeedScroller(getContext(), new DecelerateInterpolator());
            try {
                // ViewPager has no public setter for its scroller, so the private mScroller field
                // is replaced; if that fails the error is printed and the pager keeps its own
                // scroller.
                Field field = ViewPager.class.getDeclaredField("mScroller");
                field.setAccessible(true);
                field.set(this, scroller);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        scroller.setSpeedFactor(factor);
    }

    /** Slides to the next page every intervalMs milliseconds, until the pager leaves the window. */
    public void startAutoScroll(int intervalMs) {
        this.intervalMs = intervalMs;
        // Drops a waiting turn first, so repeated calls don't stack two timers.
        handler.removeCallbacks(turnPage);
        handler.postDelayed(turnPage, intervalMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Once detached no turns run; startAutoScroll has to be called again after reattaching.
        handler.removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }

    public void setOnPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each event reaches the tap detector before the children, so a tap counts even when a
        // page's own view consumes it.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
