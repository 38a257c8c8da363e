/*
 * Configures an ItemTouchHelper so that rows are dragged vertically and swiped horizontally. Each
 * move or swipe is handed to the ItemMoveListener by adapter position. Rows that implement
 * ItemTouchViewHolder are told when a gesture picks them up and again after their view is reset on
 * release.
 */
package com.welvirel.tl.ss.music.library.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Lets rows be dragged up and down and swiped sideways, passing each move and swipe to the
 * adapter and the pick-up and release to the row.
 */
public class ItemTouchAdapterCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener adapter;

    public ItemTouchAdapterCallback(ItemMoveListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Start and end follow the layout direction, so a swipe either way is allowed.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // The listener's return value decides whether the helper counts the move as done.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is not checked, so a swipe either way dismisses the row.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe is reported here; release is handled in clearView, and
        // in the idle state the holder may be null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after the helper has reset the view's translation and elevation.
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }
}
