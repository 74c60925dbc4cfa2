/*
 * Recomputes the span count inside onLayoutChildren, just before the base class lays out the rows,
 * so rotating or resizing changes the column count on the next layout pass. It starts with one
 * span and lastSpace at -1, so the first layout with a real size always sets the span count.
 */
package com.galvovel.izurvive.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose span count follows the available width: as many columns of columnWidth pixels as
 * fit, at least one. A 400 px wide list with 104 px columns gets 3 spans.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {
    private final int columnWidth;
    private int lastSpace = -1;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The space across the columns, without padding; recounted only when it changes.
        int space = getOrientation() == VERTICAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        // A columnWidth of 0 would divide by zero, and a zero space occurs before measuring, so
        // both cases keep the current span count.
        if (columnWidth > 0 && space > 0 && space != lastSpace) {
            lastSpace = space;
            setSpanCount(Math.max(1, space / columnWidth));
        }
        super.onLayoutChildren(recycler, state);
    }
}
