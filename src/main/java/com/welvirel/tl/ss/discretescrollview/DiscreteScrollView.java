/*
 * Shows adapter items in a horizontal LinearLayoutManager list whose side padding is sized in
 * onLayout so an item can sit in the middle, while a LinearSnapHelper pulls scrolls to the nearest
 * item. Jumps and smooth scrolls aim at the centre, slow flings move one item, and faster ones are
 * left to RecyclerView and the snap helper. Scroll callbacks feed the transformer and the scroll
 * listeners, and the idle state decides the current item and tells the item-changed listeners.
 */
package com.welvirel.tl.ss.discretescrollview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.welvirel.tl.ss.discretescrollview.transform.ItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal list that always settles with one item in its centre (the current item). Items are
 * taken to be of one width, as the first one laid out. Each visible item is given to the
 * transformer with its distance from the centre in item widths, clamped to [-1, 1].
 */
public class DiscreteScrollView extends RecyclerView {
    /**
     * Horizontal, not reversed; created in the constructor and used for all positioning below.
     */
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private ItemTransformer itemTransformer;
    private boolean slideOnFling = true;
    /**
     * Fling speed, in the pixels per second RecyclerView passes to fling, under which a fling
     * moves just one item.
     */
    private int slideOnFlingThreshold = 2100;
    /**
     * Time to slide across one item width; calculateSpeedPerPixel turns it into milliseconds per
     * pixel.
     */
    private int itemTransitionTimeMillis = 150;
    /**
     * Adapter position of the centred item; set by scrollToPosition and by the idle state in
     * onScrollStateChanged.
     */
    private int currentPosition = NO_POSITION;
    /**
     * A jump target kept until onLayout finds the side padding settled, so the jump can be redone
     * after the padding changes.
     */
    private int pendingPosition = NO_POSITION;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // Children must draw into the side padding that onLayout adds, or the items beside the
        // centre one would be cut off.
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
    }

    public void setSlideOnFling(boolean slideOnFling) {
        this.slideOnFling = slideOnFling;
    }

    public void setSlideOnFlingThreshold(int threshold) {
        this.slideOnFlingThreshold = threshold;
    }

    public void setItemTransitionTimeMillis(int millis) {
        this.itemTransitionTimeMillis = millis;
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setOffscreenItems(int items) {
        setItemViewCacheSize(items);
    }

    public void setItemTransformer(ItemTransformer transformer) {
        this.itemTransformer = transformer;
        applyItemTransformToChildren();
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentPosition;
    }

    @Override
    public void scrollToPosition(int position) {
        currentPosition = position;
        pendingPosition = position;
        // Offset 0 puts the item's left edge at the left padding, which is the centred spot once
        // onLayout has sized the padding.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Jumps without animation when nothing is laid out yet, or when the target isn't on screen
        // while an earlier jump still waits for layout; the && binds before the ||.
        if (getChildCount() == 0 || layoutManager.findViewByPosition(position) == null && pendingPosition != NO_POSITION) {
            scrollToPosition(position);
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Scrolls by the gap between the box centre and the view centre, so the item ends
                // in the middle: box 0..1080 and view 800..1100 give 540 - 950 = -410.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                View child = getChildAt(0);
                // Uses the first child's width as the item width, falling back to the list width
                // before children are measured.
                int width = child != null && child.getWidth() > 0 ? child.getWidth() : getWidth();
                // Milliseconds per pixel: 150 ms over a 300 px item gives 0.5, so moving one item
                // takes about 150 ms; max(1, ...) keeps a zero width from dividing by zero.
                return (float) itemTransitionTimeMillis / Math.max(1, width);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Returning false starts no fling of this view's own.
        if (!slideOnFling) {
            return false;
        }
        // A fling moves one item at most below the threshold, else as far as it carries.
        if (Math.abs(velocityX) < slideOnFlingThreshold && currentPosition != NO_POSITION) {
            // Positive velocity moves to the next item, any other value to the previous one.
            int target = currentPosition + (velocityX > 0 ? 1 : -1);
            if (target >= 0 && getAdapter() != null && target < getAdapter().getItemCount()) {
                smoothScrollToPosition(target);
                return true;
            }
            // At the first or last item, or with no adapter, nothing moves and false is returned.
            return false;
        }
        // At or above the threshold RecyclerView flings, and the attached LinearSnapHelper picks
        // where it stops.
        return super.fling(velocityX, velocityY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View child = getChildAt(0);
        if (child == null) {
            return;
        }
        // Padding that leaves room for exactly one item width in the middle: a 1080 px list with
        // 300 px items gets 390 px each side; clamped at 0 when the item is wider than the list.
        int side = Math.max(0, (getWidth() - child.getWidth()) / 2);
        if (getPaddingLeft() != side || getPaddingRight() != side) {
            // setPadding asks for another layout pass, so this method runs again with the new
            // padding.
            setPadding(side, getPaddingTop(), side, getPaddingBottom());
            if (pendingPosition != NO_POSITION) {
                // Redoes the pending jump, since its offset was taken against the old padding.
                layoutManager.scrollToPositionWithOffset(pendingPosition, 0);
            }
            // Transforms and clearing the pending jump wait for the pass in which the padding
            // already matches.
            return;
        }
        // Padding is settled, so the jump has landed and later passes won't repeat it.
        pendingPosition = NO_POSITION;
        applyItemTransformToChildren();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        applyItemTransformToChildren();
        // The snap helper's pick of the child nearest the centre, the item that would become
        // current.
        View centre = snapHelper.findSnapView(layoutManager);
        int newPosition = centre == null ? NO_POSITION : getChildAdapterPosition(centre);
        if (dx != 0 && centre != null) {
            // Signed distance in item widths, not clamped: a 300 px child at left 500 in a 1080 px
            // list gives (650 - 540) / 300 ≈ 0.37.
            float offset = distanceFromCentre(centre);
            for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                listener.onScroll(offset, currentPosition, newPosition,
                        findViewHolderForAdapterPosition(currentPosition), getChildViewHolder(centre));
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                // The item current before the drag; its holder is null if that item is off screen.
                listener.onScrollStart(findViewHolderForAdapterPosition(currentPosition), currentPosition);
            }
        } else if (state == SCROLL_STATE_IDLE) {
            View centre = snapHelper.findSnapView(layoutManager);
            if (centre == null) {
                return;
            }
            int position = getChildAdapterPosition(centre);
            ViewHolder holder = getChildViewHolder(centre);
            for (ScrollStateChangeListener listener : scrollStateChangeListeners) {
                // onScrollEnd fires on every idle state, even when the centred item is unchanged.
                listener.onScrollEnd(holder, position);
            }
            // Item-changed listeners hear only of a real change to a valid position.
            if (position != currentPosition && position != NO_POSITION) {
                currentPosition = position;
                for (OnItemChangedListener listener : onItemChangedListeners) {
                    listener.onCurrentItemChanged(holder, position);
                }
            }
        }
    }

    private float distanceFromCentre(View child) {
        float childCentre = child.getLeft() + child.getWidth() / 2f;
        float centre = getWidth() / 2f;
        // max(1, ...) keeps an unmeasured child from dividing by zero.
        return (childCentre - centre) / Math.max(1, child.getWidth());
    }

    private void applyItemTransformToChildren() {
        if (itemTransformer == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Clamped so items more than one width away all get -1 or 1.
            float position = Math.max(-1f, Math.min(1f, distanceFromCentre(child)));
            itemTransformer.transformItem(child, position);
        }
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(@Nullable T currentItemHolder, int adapterPosition);

        void onScrollEnd(@Nullable T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition,
                      @Nullable T currentHolder, @Nullable T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }
}
