/*
 * Draws the theme's list divider drawable after each child of a RecyclerView: below each item for
 * the vertical orientation, or along its right edge for the horizontal one. getItemOffsets
 * reserves a gap the size of the drawable's intrinsic height or width, and onDrawOver paints into
 * it. Both read the orientation, which the constructor sets through setOrientation, so it is
 * validated before any layout pass.
 */
package com.belvodor.phwando.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecorator extends RecyclerView.ItemDecoration {

    /**
     * A single-attribute array, so the constructor reads the theme's listDivider at index 0 of the
     * returned TypedArray.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * setOrientation accepts only these two values and throws IllegalArgumentException for any
     * other int.
     */
    private static final int HORIZONTAL_LIST = 0;
    private static final int VERTICAL_LIST = 1;

    private Drawable mDivider;
    private int mOrientation;

    public DividerItemDecorator(Context context, int orientation) {
        final TypedArray attributes = context.obtainStyledAttributes(ATTRS);
        mDivider = attributes.getDrawable(0);
        // The drawable is read before recycling, so releasing the TypedArray does not affect
        // mDivider.
        attributes.recycle();
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // setOrientation admits only two values, so anything other than VERTICAL_LIST here is
        // HORIZONTAL_LIST.
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    // Draws the dividers in Vertical orientation
    private void drawVertical(Canvas c, RecyclerView parent) {
        // Each horizontal divider spans the parent's width inside its left and right padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Starts below the child's bottom margin. For example, a child bottom of 200, a margin
            // of 8 and a 2px divider give a top of 208 and a bottom of 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }


    // Draws the dividers in Horizontal orientation. Draw horizontally on the rightmost side of
    // each item view
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // Each vertical divider spans the parent's full height inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        // Draw a divider on each element
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Mirrors the vertical case on the right edge. A child right of 300, no margin and a
            // 2px-wide divider give bounds from 300 to 302.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(
            Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            // Every item, including the last, gets a bottom inset equal to the divider height.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
