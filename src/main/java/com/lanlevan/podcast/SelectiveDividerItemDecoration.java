/*
 * RecyclerView decoration for linear lists that draws a divider before each item that asks for
 * one. A view holder decides through DividerVisibility; any other holder uses
 * defaultDividerVisible. getItemOffsets reserves room for the divider and its padding and adds an
 * edge gap before the first content item and after the last, and onDraw paints the divider at the
 * leading edge of each visible child except the first child of the parent. Position 0 is treated
 * as a header, so it never gets divider space.
 */
package com.lanlevan.podcast;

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
    private int orientation;
    private Drawable divider;
    /**
     * Never assigned in the shown code, so it stays false and only holders that implement
     * DividerVisibility get dividers.
     */
    private boolean defaultDividerVisible;
    /**
     * When true, position 0 is a header and the first content item is position 1.
     */
    private boolean hasHeader;
    private int dividerPadding;
    private int edgeOffset;

    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs,
                                          final int orientation) {
        // The divider is the theme's listDivider drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();

        // Only LinearLayoutManager.VERTICAL and HORIZONTAL are accepted; any other value throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        this.hasHeader = true;
        // The same pixel value serves as the gap before each divider and as the gap at the list
        // edges.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = this.dividerPadding;
    }

    private boolean isDividerVisible(final View view, final RecyclerView parent) {
        final RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);

        // The holder's own answer wins; otherwise the default is used.
        if (vh instanceof DividerVisibility) {
            return ((DividerVisibility) vh).shouldShowDivider();
        } else {
            return this.defaultDividerVisible;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Uses the layout position, which can differ from the adapter position while adapter
        // changes are pending.
        final int childAdapterPosition = parent.getChildLayoutPosition(view);
        final int numItems = parent.getAdapter().getItemCount();

        int beforeEdgeOffset = 0;
        int afterEdgeOffset = 0;

        // Example with a header and 5 items: position 1 gets the leading edge gap and position 4
        // the trailing one. When one position is both first and last, only the leading gap applies
        // because of the else-if.
        if (childAdapterPosition == (hasHeader ? 1 : 0)) {
            beforeEdgeOffset = this.edgeOffset;
        } else if (childAdapterPosition == parent.getAdapter().getItemCount() - 1) {
            afterEdgeOffset = this.edgeOffset;
        }

        // Position 0 never reserves divider space, even if its holder asks for a divider.
        if ((childAdapterPosition > 0) && isDividerVisible(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);

                // Example: divider height 1, padding 16 and edge offset 16 give position 1 a top
                // offset of 16 + 16 + 1 = 33.
                outRect.set(0, beforeEdgeOffset + dividerPadding + this.divider.getIntrinsicHeight(),
                        0, afterEdgeOffset);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);

                outRect.set(beforeEdgeOffset + dividerPadding + this.divider.getIntrinsicWidth(),
                        0, afterEdgeOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider get only the edge gaps, which are 0 for middle items.
                outRect.set(0, beforeEdgeOffset, 0, afterEdgeOffset);
            } else {
                outRect.set(beforeEdgeOffset, 0, afterEdgeOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            final int childCount = parent.getChildCount();
            final int paddingLeft = parent.getPaddingLeft();
            final int paddingRight = parent.getWidth() - parent.getPaddingRight();
            final int dividerHeight = this.divider.getIntrinsicHeight();

            // Starts at child index 1, an index among the attached children, so the first visible
            // child gets no divider even when it is not the first item.
            for (int i = 1; i < childCount; i++) {
                final View childView = parent.getChildAt(i);
                if (isDividerVisible(childView, parent)) {
                    final RecyclerView.LayoutParams vlp = (RecyclerView.LayoutParams) childView.getLayoutParams();
                    // The translation is rounded to the nearest pixel so dividers follow moving
                    // items; example: translationY 2.6, top 200 and topMargin 0 give 203, and a 1
                    // px divider ends at 204.
                    final int top = (int) (childView.getTranslationY() + 0.5f) + childView.getTop() - vlp.topMargin;
                    final int bottom = top + dividerHeight;
                    this.divider.setBounds(paddingLeft, top, paddingRight, bottom);
                    this.divider.draw(c);
                }
            }
        } else {
            final int childCount = parent.getChildCount();
            final int paddingTop = parent.getPaddingTop();
            final int paddingBottom = parent.getHeight() - parent.getPaddingBottom();
            final int dividerWidth = this.divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View childView = parent.getChildAt(i);
                if (isDividerVisible(childView, parent)) {
                    final RecyclerView.LayoutParams vlp = (RecyclerView.LayoutParams) childView.getLayoutParams();
                    // Same calculation on the horizontal axis, using translationX, the left edge
                    // and the left margin.
                    final int left = (int) (childView.getTranslationX() + 0.5f) + childView.getLeft() - vlp.leftMargin;
                    final int right = left + dividerWidth;
                    this.divider.setBounds(left, paddingTop, right, paddingBottom);
                    this.divider.draw(c);
                }
            }
        }
    }

    public static interface DividerVisibility {
        /**
         * Returns true if a divider should be drawn before this item.
         */
        public boolean shouldShowDivider();
    }
}
