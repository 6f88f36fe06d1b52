/*
 * Draws the theme's list divider after each visible child of a RecyclerView. In vertical mode it
 * goes below the child; in horizontal mode it goes to its right. getItemOffsets reserves exactly
 * the divider's intrinsic size per item, and onDraw paints the divider into that reserved gap. The
 * orientation is validated through setOrientation both in the constructor and on later changes.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int VERTICAL_LIST = 1;
    public static final int HORIZONTAL_LIST = 0;

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mItemDivider;
    private int mItemOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Resolves android:listDivider from the context's theme. The TypedArray must be recycled
        // once the drawable has been read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mItemDivider = a.getDrawable(0);
        a.recycle();

        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        // Only 0 (horizontal) or 1 (vertical) are accepted, so onDraw and getItemOffsets can treat
        // any non-vertical value as horizontal.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation!");
        }
        mItemOrientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (mItemOrientation == VERTICAL_LIST) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    /**
     * Each divider spans the list's width inside its padding and starts just past the child's
     * bottom margin. For example, a child bottom of 200, a margin of 8 and a divider height of 2
     * give a strip from 208 to 210.
     */
    public void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mItemDivider.getIntrinsicHeight();
            mItemDivider.setBounds(left, top, right, bottom);
            mItemDivider.draw(canvas);
        }
    }

    /**
     * Mirrors drawVertical on the other axis: full padded height, starting at the child's right
     * edge plus its right margin.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mItemDivider.getIntrinsicWidth();
            mItemDivider.setBounds(left, top, right, bottom);
            mItemDivider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (mItemOrientation == VERTICAL_LIST) {
            // Every item, including the last, gets a bottom inset equal to the divider height, so
            // the drawn strip never overlaps the next child.
            outRect.set(0, 0, 0, mItemDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mItemDivider.getIntrinsicWidth(), 0);
        }
    }
}
