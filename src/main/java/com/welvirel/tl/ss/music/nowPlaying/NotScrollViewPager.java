/*
 * A ViewPager that ignores every touch, so users can never swipe between pages. Pages change only
 * through setCurrentItem, which does nothing while paging is disabled.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that is not swiped: its pages change only through setCurrentItem, and not at all
 * while paging is disabled (edit mode).
 */
public class NotScrollViewPager extends ViewPager {
    /**
     * True by default, so setCurrentItem works until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public NotScrollViewPager(Context context) {
        super(context);
    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        if (pagingEnabled) {
            // While disabled, the call is dropped rather than deferred, so enabling paging again
            // does not jump to a page asked for in the meantime.
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (pagingEnabled) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the child views, and the pager itself never starts a
        // drag.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
