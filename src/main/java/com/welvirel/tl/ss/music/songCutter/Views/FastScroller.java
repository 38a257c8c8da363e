/*
 * Turns a vertical strip beside a RecyclerView into a draggable scroll handle with a fading title
 * bubble. A touch on or to the right of the handle moves the handle and bubble to the finger. It
 * also jumps the list to the same fraction of its items, and the bubble shows that item's section
 * title from the adapter. When the list scrolls by other means, ScrollListener moves the handle to
 * match, but only while the handle is not selected, the flag that marks a drag in progress.
 * setRecyclerView must be called before touches scroll anything, and its adapter must implement
 * SectionTitleProvider.
 */
package com.welvirel.tl.ss.music.songCutter.Views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;

public class FastScroller extends LinearLayout {
    /**
     * Own height in pixels, taken from onSizeChanged; it stays 0 until the first layout, and all
     * position maths use it as the full track length.
     */
    private int viewHeight;
    private RecyclerView recyclerView;
    private final ScrollListener scrollListener = new ScrollListener();
    private TextView bubbleView;
    private View handleView;
    /**
     * Current fade animation of the bubble, or null; hideBubble's listener resets it to null once
     * the fade-out ends or is cancelled.
     */
    private ObjectAnimator bubbleAnimator = null;

    public FastScroller(Context context) {
        super(context);
        initView(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewHeight = h;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press to the left of the handle's x is not consumed, so the rest of that
                // gesture goes to the views underneath and only the handle column starts a drag.
                if (event.getX() < this.handleView.getX()) {
                    return false;
                }
                // Cancelling a running fade-out fires its cancel listener, which makes the bubble
                // INVISIBLE, so the check below then fades it back in.
                if (this.bubbleAnimator != null) {
                    this.bubbleAnimator.cancel();
                }
                if (this.bubbleView.getVisibility() == View.INVISIBLE) {
                    this.showBubble();
                }
                // Selected marks a drag; ScrollListener skips its updates while this is set, so
                // the list's own scroll events don't fight the finger.
                this.handleView.setSelected(true);
                // The handle is moved first because setRecyclerViewPosition reads its new y to
                // detect the top and bottom edges.
                this.setBubbleAndHandlePosition(event.getY());
                this.setRecyclerViewPosition(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.handleView.setSelected(false);
                this.hideBubble();
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                this.setBubbleAndHandlePosition(y);
                this.setRecyclerViewPosition(y);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(this.scrollListener);
    }

    /**
     * Limits value to the range from min to max; if max is below min, max wins, so clamp(0, -1, 5)
     * gives -1.
     */
    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    private void showBubble() {
        this.bubbleView.setVisibility(View.VISIBLE);
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        // Fades alpha from 0 to 1 over 100 ms; visibility is set first so the fade can be seen.
        this.bubbleAnimator = ObjectAnimator.ofFloat(this.bubbleView, "alpha", new float[]{0.0F, 1.0F}).setDuration(100L);
        this.bubbleAnimator.start();
    }

    private void initView(Context context) {
        this.setOrientation(HORIZONTAL);
        // Children are not clipped to this layout's bounds.
        this.setClipChildren(false);
        // The layout is inflated straight into this LinearLayout, so the bubble and handle become
        // its children and are found by id below.
        LayoutInflater.from(context).inflate(R.layout.recyclerview_fastscroller, this, true);
        this.bubbleView = (TextView) this.findViewById(R.id.fastscroller_bubble);
        this.handleView = this.findViewById(R.id.fastscroller_handle);
        // The bubble starts invisible and appears only while the handle is being dragged.
        this.bubbleView.setVisibility(View.INVISIBLE);
    }

    /**
     * Fades alpha from 1 to 0 over 100 ms; both the end and the cancel callbacks set the bubble
     * INVISIBLE and clear bubbleAnimator.
     */
    private void hideBubble() {
        if (bubbleAnimator != null) {
            bubbleAnimator.cancel();
        }
        this.bubbleAnimator = ObjectAnimator.ofFloat(this.bubbleView, "alpha", new float[]{1.0F, 0.0F}).setDuration(100L);
        this.bubbleAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                FastScroller.this.bubbleView.setVisibility(View.INVISIBLE);
                FastScroller.this.bubbleAnimator = null;
            }

            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FastScroller.this.bubbleView.setVisibility(View.INVISIBLE);
                FastScroller.this.bubbleAnimator = null;
            }
        });
        this.bubbleAnimator.start();
    }

    /**
     * Centres the handle on y and puts the bubble's bottom edge at y, keeping each inside the
     * view. With viewHeight 1000, a 100 px handle and an 80 px bubble, y 500 puts the handle at
     * 450 and the bubble at 420. y 20 clamps the handle to 0, and y 990 clamps the handle to 900
     * and the bubble to 870 (1000 - 80 - 50).
     */
    private void setBubbleAndHandlePosition(float y) {
        int bubbleHeight = this.bubbleView.getHeight();
        int handleHeight = this.handleView.getHeight();
        this.handleView.setY((float) this.clamp(0, this.viewHeight - handleHeight, (int) (y - (float) (handleHeight / 2))));
        this.bubbleView.setY((float) this.clamp(0, this.viewHeight - bubbleHeight - handleHeight / 2, (int) (y - (float) bubbleHeight)));
    }

    /**
     * Maps the finger's y to an adapter position, scrolls that item to the top of the list and
     * shows its section title. With viewHeight 1000 and 200 items, y 500 gives proportion 0.5 and
     * position 100.
     */
    private void setRecyclerViewPosition(float y) {
        if (this.recyclerView != null) {
            int itemCount = this.recyclerView.getAdapter().getItemCount();
            // Handle at the top or bottom edge maps to the first or last item
            float proportion;
            if (this.handleView.getY() == 0.0F) {
                proportion = 0.0F;
            } else if (this.handleView.getY() + (float) this.handleView.getHeight() >= (float) (this.viewHeight - 5)) {
                // Within 5 px of the bottom counts as the end, so the last item is reachable even
                // when the handle stops just short.
                proportion = 1.0F;
            } else {
                // Between the edges the raw finger y is used, not the handle's clamped y.
                proportion = y / (float) this.viewHeight;
            }

            // Scales the proportion by itemCount and truncates; proportion 1.0 gives itemCount,
            // which the clamp turns into the last index.
            int targetPos = this.clamp(0, itemCount - 1, (int) (proportion * (float) itemCount));
            // Only staggered-grid and linear managers (GridLayoutManager included, as a
            // LinearLayoutManager) are scrolled; with any other manager the list stays put, though
            // the bubble text still updates.
            if (this.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                ((StaggeredGridLayoutManager) this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
            } else if (this.recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) this.recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
            }

            // The adapter must implement SectionTitleProvider, or this cast throws
            // ClassCastException.
            String bubbleText = ((SectionTitleProvider) this.recyclerView.getAdapter()).getSectionTitle(targetPos);
            this.bubbleView.setText(bubbleText);
        }
    }

    /**
     * Keeps the handle in step with scrolling that did not come from a drag.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!FastScroller.this.handleView.isSelected()) {
                View firstVisibleView = FastScroller.this.recyclerView.getChildAt(0);
                int firstVisiblePosition = FastScroller.this.recyclerView.getChildAdapterPosition(firstVisibleView);
                int visibleRange = FastScroller.this.recyclerView.getChildCount();
                // One past the last visible adapter position.
                int lastVisiblePosition = firstVisiblePosition + visibleRange;
                int itemCount = FastScroller.this.recyclerView.getAdapter().getItemCount();
                // Estimate the scroll position from the first visible item
                int position;
                // When the first item is visible the handle goes to the top. When
                // lastVisiblePosition equals itemCount, proportion 1 puts y at viewHeight, and the
                // clamp stops the handle at the bottom.
                if (firstVisiblePosition == 0) {
                    position = 0;
                } else if (lastVisiblePosition == itemCount) {
                    position = itemCount;
                } else {
                    // Divides by the number of positions the first item can take, so the estimate
                    // reaches itemCount; with 100 items, 10 visible and first position 45, 45 / 90
                    // * 100 = 50, proportion 0.5, and the handle centres at half the height.
                    position = (int) ((float) firstVisiblePosition / ((float) itemCount - (float) visibleRange) * (float) itemCount);
                }

                float proportion = (float) position / (float) itemCount;
                FastScroller.this.setBubbleAndHandlePosition((float) FastScroller.this.viewHeight * proportion);
            }

        }
    }
}
