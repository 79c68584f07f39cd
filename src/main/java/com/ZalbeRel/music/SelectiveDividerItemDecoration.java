/*
 * Draws a divider before selected items of a RecyclerView laid out vertically or horizontally,
 * using the theme's listDivider drawable. For each item, getItemOffsets reserves room for the
 * divider plus padding, and onDraw paints the divider into the leading edge of that room. Both ask
 * shouldDivide, which lets a view holder implementing Dividable decide for itself. Extra edge
 * padding goes before the first item after the header slot and after the last item.
 */
package com.ZalbeRel.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    private int orientation;

    public interface Dividable {
        boolean isDividable();
    }

    private boolean drawByDefault;

    private int defaultPadding;

    private int edgePadding;

    /**
     * When true, position 0 is treated as a header, so the leading edge padding goes to position 1
     * instead.
     */
    private boolean hasHeader;


    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,
                                          int orientation) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});

        divider = typedArray.getDrawable(0);
        typedArray.recycle();


        // Only the two LinearLayoutManager orientations are accepted, because every offset and
        // draw branch assumes one or the other.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;

        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = defaultPadding;
    }

    private boolean shouldDivide(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof Dividable) {
            return ((Dividable) holder).isDividable();
        }
        // Holders that don't implement Dividable fall back to drawByDefault, which keeps its
        // default of false, so they get no divider.
        return drawByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int paddingOffsetStart = 0;
        int paddingOffsetEnd = 0;
        // RecyclerView.NO_POSITION (-1) fails the > 0 test below, so such a view gets no divider
        // space.
        int currentPosition = parent.getChildLayoutPosition(view);

        int itemCount = parent.getAdapter().getItemCount();
        // Because this is an else-if, an item that is both first after the header and last (for
        // example position 1 of 2 items) gets only the start edge padding.
        if (currentPosition == (hasHeader ? 1 : 0)) {
            paddingOffsetStart = edgePadding;
        } else if (currentPosition == (itemCount - 1)) {
            paddingOffsetEnd = edgePadding;
        }

        // Divided items reserve the divider's thickness plus defaultPadding plus any start edge
        // padding on their leading side. For example, vertical, a 2 px divider and 16 px paddings
        // at position 1 with a header give top = 2 + 16 + 16 = 34 and bottom = 0.
        if (currentPosition > 0 && shouldDivide(view, parent)) {
            int margin = defaultPadding + paddingOffsetStart;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + margin, 0, paddingOffsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth() + margin, 0, paddingOffsetEnd, 0);
            }
        } else {

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, paddingOffsetStart, 0, paddingOffsetEnd);
            } else {
                outRect.set(paddingOffsetStart, 0, paddingOffsetEnd, 0);
            }
        }

    }

    /**
     * Paints each divider in the top (or left) strip that getItemOffsets reserved, spanning the
     * parent's width (or height) inside its padding.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left;
        int right;
        int top;
        int bottom;
        View child;
        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // Starts at the second attached child, so the first visible child never gets a divider
            // drawn above it, even if its adapter position is above zero.
            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the outer edge of the child's margin and follows its
                    // translation, so animated items carry their divider. Adding 0.5 before the
                    // int cast rounds positive offsets instead of truncating them.
                    top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            // Same pass as the vertical case, with x and width in place of y and height.
            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
