/*
 * Gives every RecyclerView item the same inset on all four sides, converted from dp to pixels
 * once, in the constructor.
 */
package com.galvovel.izurvive.widget.RecyclerView;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts 4dp around every item, so neighbouring items (cards) are 8dp apart.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private static final float SPACE_DP = 4f;

    private final int space;

    public SpaceItemDecoration(Context context) {
        // The density comes from the context at construction. At xhdpi (density 2) this is 8 px,
        // so two neighbours end up 16 px apart.
        space = Math.round(SPACE_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
