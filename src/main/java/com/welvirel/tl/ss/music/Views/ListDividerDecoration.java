/*
 * Draws the theme's list divider drawable after each item of a RecyclerView: as a line under items
 * in a vertical list, or as a bar to the right of items in a horizontal one. getItemOffsets
 * reserves exactly the divider's intrinsic thickness on that side of every item, and onDraw paints
 * the divider into that gap for each attached child. The orientation is checked when set, and only
 * vertical lists apply the left and right insets.
 */
package com.welvirel.tl.ss.music.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvirel.tl.ss.music.library.TimeFormatter;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private static final int[] LIST_DIVIDER_ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    private int orientation;
    private int leftInset;
    private int rightInset;

    public ListDividerDecoration(Context context, int orientation, int leftInset, int rightInset)
    {
        TypedArray a = context.obtainStyledAttributes(LIST_DIVIDER_ATTRS);
        this.divider = a.getDrawable(0);
        this.leftInset = leftInset;
        this.rightInset = rightInset;
        a.recycle();
        this.setOrientation(orientation);
    }

    public void setOrientation(int orientation)
    {
        // Accepts only LinearLayoutManager's two orientation constants; anything else throws, so a
        // bad value passed to the constructor fails at construction.
        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.orientation = orientation;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        if(this.orientation == LinearLayoutManager.VERTICAL) {
            this.drawVertical(c, parent);
        } else {
            this.drawHorizontal(c, parent);
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
    {
        // Space is reserved after every item, the last one included, since itemPosition is never
        // checked.
        if(this.orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, this.divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, this.divider.getIntrinsicWidth(), 0);
        }

    }

    public void drawVertical(Canvas c, RecyclerView parent)
    {
        // Insets are given in dp and converted to pixels, pulling the line in from the padded
        // edges; e.g. leftInset 72 starts it 72 dp right of the left padding.
        int left = parent.getPaddingLeft() + TimeFormatter.dpToPx(leftInset);
        int right = parent.getWidth() - parent.getPaddingRight() - TimeFormatter.dpToPx(rightInset);
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // Starts just below the child's bottom margin, inside the gap that getItemOffsets
            // reserved.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.divider.getIntrinsicHeight();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }

    }

    public void drawHorizontal(Canvas c, RecyclerView parent)
    {
        // Horizontal dividers span the full padded height and ignore the insets.
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + this.divider.getIntrinsicWidth();
            this.divider.setBounds(left, top, right, bottom);
            this.divider.draw(c);
        }

    }
}
