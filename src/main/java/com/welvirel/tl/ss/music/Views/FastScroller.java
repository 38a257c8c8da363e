/*
 * Draws a draggable handle, a line and a label bubble beside a RecyclerView and keeps them in step
 * with the list both ways. A drag maps the touch y to a share of this view's height, moves the
 * handle and bubble there, scrolls the list to the matching item and shows that item's label from
 * the adapter. When the list scrolls by itself, the scroll listener maps the first visible
 * position back to a handle position, except during a drag, which the handle's selected state
 * marks. One Handler slides the handle and line away 2.5 s after the last scheduled hide, and one
 * shared animator fades the bubble in and out.
 */
package com.welvirel.tl.ss.music.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.library.FontUtils;
import com.welvirel.tl.ss.music.library.LabelProvider;
import com.ssms.slc.oneui3.R;

public class FastScroller extends LinearLayout {

    /**
     * Only attached to a list by setRecyclerView; until then touches move the handle and bubble
     * but scroll nothing.
     */
    private final ScrollListener scrollListener = new ScrollListener();
    /**
     * Set in onSizeChanged, so it stays 0 before the first layout and every position computed from
     * it collapses to the top.
     */
    private int viewHeight;
    private TextView bubble;
    private View handle;
    private View line;
    /**
     * Holds whichever bubble fade is running, so a new fade or a touch can cancel it; the
     * fade-out's listener sets it back to null when that fade ends or is cancelled.
     */
    private ObjectAnimator fadeAnimator = null;
    private RecyclerView recyclerView;
    private final Handler hideHandler = new Handler();
    private final Runnable hideRunnable = () -> hideHandle();

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FastScroller(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Takes min before max; if max is below min, as with an empty adapter, the result is max.
     */
    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    private void showBubble() {
        bubble.setVisibility(View.VISIBLE);
        showHandle();
        if (fadeAnimator != null)
            fadeAnimator.cancel();
        // The fade-in has no listener, so cancelling it leaves the bubble visible and schedules
        // nothing.
        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f).setDuration(1000);
        fadeAnimator.start();
    }

    private void initView(Context context) {
        setOrientation(HORIZONTAL);
        // Lets the bubble and handle draw outside their own bounds.
        setClipChildren(false);
        LayoutInflater.from(context).inflate(R.layout.recyclerview_fastscroller, this, true);
        bubble = findViewById(R.id.fastscroller_bubble);
        bubble.setTypeface(FontUtils.getTypeface(Common.getAppContext(), "Futura-Bold-Font"));
        handle = findViewById(R.id.fastscroller_handle);
        line = findViewById(R.id.view_line);
        // Starts the hide timer at once, so the handle slides out 2.5 s after creation unless a
        // scroll or touch shows it first.
        scheduleHide();
        bubble.setVisibility(INVISIBLE);
    }

    private void hideBubble() {
        if (fadeAnimator != null)
            fadeAnimator.cancel();
        fadeAnimator = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f).setDuration(1000);
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            // Animator calls onAnimationCancel and then onAnimationEnd on a cancel, so both steps
            // run twice then; repeating them gives the same result.
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                bubble.setVisibility(INVISIBLE);
                scheduleHide();
                fadeAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bubble.setVisibility(INVISIBLE);
                scheduleHide();
                fadeAnimator = null;
            }
        });
        fadeAnimator.start();
    }

    /**
     * The runnable goes to the looper of the thread that made this view, normally the UI thread.
     * An earlier post is removed, so the handle hides 2.5 s after the last call.
     */
    private void scheduleHide() {
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, 2500);
    }

    private void showHandle() {
        // ViewPropertyAnimator starts on the next frame without start(), and translationX 0 brings
        // the handle and line back from where hideHandle moved them.
        handle
                .animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator(2));
        line.animate()
                .translationX(0)
                .setInterpolator(new DecelerateInterpolator(2));

    }

    private void hideHandle() {
        // Slides both views right by the handle's width plus 50 px, the line by the handle's width
        // too, so both end up past the handle's edge.
        handle.animate().translationX(handle.getWidth() + 50)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
        line.animate().translationX(handle.getWidth() + 50)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();

    }

    private void setBubbleAndHandlePosition(float y) {
        int bubbleHeight = bubble.getHeight();
        int handleHeight = handle.getHeight();
        // Centres the handle on y but keeps it fully inside the view. With viewHeight 1000, handle
        // 100 and y 20, y - 50 = -30 clamps to 0.
        handle.setY(clamp(0, viewHeight - handleHeight, (int) (y - handleHeight / 2)));
        // The bubble's bottom sits at the touch y, and its lowest top stays half a handle above
        // the handle's lowest top.
        bubble.setY(clamp(0, viewHeight - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            try {
                int itemCount = recyclerView.getAdapter().getItemCount();
                float proportion;
                // Uses the handle's clamped position rather than y, so pinning the handle at the
                // top or within 5 px of the bottom jumps exactly to the first or last item.
                if (handle.getY() == 0) {
                    proportion = 0f;
                } else if (handle.getY() + handle.getHeight() >= viewHeight - 5) {
                    proportion = 1f;
                } else {
                    proportion = y / (float) viewHeight;
                }
                // With 100 items and proportion 1, 1 × 100 = 100 clamps to 99, the last item.
                int targetPos = clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
                if (recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
                }
                // If the adapter is no LabelProvider, the cast fails after the scroll has
                // happened; the catch below then skips only the label.
                String s = ((LabelProvider) recyclerView.getAdapter()).getLabel(targetPos);
                bubble.setText(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches left of the handle's x are refused, so they go to the views underneath
                // and only the handle's column starts a drag.
                if (event.getX() < handle.getX()) {
                    return false;
                }
                if (fadeAnimator != null)
                    fadeAnimator.cancel();
                if (bubble.getVisibility() == INVISIBLE) {
                    showBubble();
                }
                // No hide may come while the handle is dragged, not even one the cancelled fade
                // just scheduled.
                hideHandler.removeCallbacks(hideRunnable);
                // The selected state marks a drag in progress; onScrolled checks it so the list's
                // own scroll callbacks don't move the handle away from the finger.
                handle.setSelected(true);
            // ACTION_DOWN has no break and falls through here, so the first touch also positions
            // the handle and scrolls the list.
            case MotionEvent.ACTION_MOVE:
                final float y = event.getY();
                setBubbleAndHandlePosition(y);
                setRecyclerViewPosition(y);
                bubble.setVisibility(VISIBLE);
                bubble.setAlpha(1f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                // The fade-out's listener schedules the hide when it ends, so the handle leaves
                // 2.5 s after the bubble has faded.
                hideBubble();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Each call adds the same listener instance to the given list.
        recyclerView.addOnScrollListener(scrollListener);
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scheduleHide();
            } else {
                // Any drag or fling of the list brings the handle back into view.
                showHandle();
            }
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (handle.isSelected())
                return;
            // Map the first visible item's position onto the scroller's height
            int firstVisiblePosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
            int visibleCount = recyclerView.getChildCount();
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion;

            if (firstVisiblePosition == 0) {
                proportion = 0f;
            } else if (visibleCount + firstVisiblePosition == itemCount) {
                proportion = 1f;
            } else {
                // For example, with the first visible item at 30, 10 visible children and 100 items, the
                // proportion is 30/90 ≈ 0.33. That gives pos 33 and a handle y of about 0.33 ×
                // viewHeight.
                proportion = (float) firstVisiblePosition / ((float) itemCount - (float) visibleCount);
            }
            int pos = (int) (itemCount * proportion);
            // Converts the item position back to a y. With proportion 1 and 100 items, pos 100
            // gives y = viewHeight, and the clamp puts the handle at the bottom.
            setBubbleAndHandlePosition((float) viewHeight * ((float) pos / itemCount));
        }
    }
}
