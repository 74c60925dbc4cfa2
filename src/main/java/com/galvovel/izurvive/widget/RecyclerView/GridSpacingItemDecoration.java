/*
 * Works out the left, right, top and bottom offsets of each cell so that every gap in a
 * RecyclerView grid is spacingPx wide. RecyclerView calls getItemOffsets once per child. The
 * column, span size and row come from the GridLayoutManager's SpanSizeLookup when there is one,
 * and otherwise from the position alone. Each cell's side insets are slices of the spacing, sized
 * by column, so that the two slices meeting at any boundary always add up to one full spacing.
 */
package com.galvovel.izurvive.widget.RecyclerView;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps of spacingPx between the cells of a grid. With includeEdge the outer edges get the
 * same gap, otherwise only the gaps between cells are added. Items spanning several columns (as
 * given by a GridLayoutManager's SpanSizeLookup) are taken into account.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacingPx, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacingPx;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Items that are being removed or are not yet bound report NO_POSITION; outRect is then
        // left as it came in.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // This fallback assumes every item takes one cell, so item 7 in 3 columns sits in column
        // 1, row 2. spanCount must be positive, because 0 throws ArithmeticException here.
        int column = position % spanCount;
        int spanSize = 1;
        int row = position / spanCount;
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager.SpanSizeLookup lookup = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup();
            column = lookup.getSpanIndex(position, spanCount);
            // Clamped to 1..spanCount, so a lookup that reports 0 or more than spanCount cannot
            // push right past the grid's edge.
            spanSize = Math.max(1, Math.min(lookup.getSpanSize(position), spanCount));
            row = lookup.getSpanGroupIndex(position, spanCount);
        }

        if (includeEdge) {
            // Example with spanCount 3 and spacing 12: the columns get left/right 12/4, 8/8 and
            // 4/12. Each inner gap is 4+8 = 12 and each outer edge is 12. A two-span item in
            // column 0 gets 12/8.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + spanSize) * spacing / spanCount;
            if (row == 0) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // Example without edges, same numbers: the columns get left/right 0/8, 4/4 and 8/0, so
            // inner gaps are 12 and the outer edges 0. Only rows after the first get a top gap,
            // and no row gets a bottom gap.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + spanSize) * spacing / spanCount;
            if (row > 0) {
                outRect.top = spacing;
            }
        }
    }
}
