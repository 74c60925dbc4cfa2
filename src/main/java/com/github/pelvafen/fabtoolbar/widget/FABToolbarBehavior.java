/*
 * Coordinator layout behavior that keeps a FAB toolbar above snackbars: it declares a dependency
 * only on snackbar layouts, and whenever one moves it shifts the toolbar up by the part of the
 * snackbar still on screen.
 */
package com.github.pelvafen.fabtoolbar.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class FABToolbarBehavior extends CoordinatorLayout.Behavior<FABToolbarLayout> {
    public FABToolbarBehavior() {
        super();
    }

    public FABToolbarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The toolbar only depends on snackbars.
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FABToolbarLayout fabToolbar, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    // Moves the toolbar up so that it stays above the snackbar.
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FABToolbarLayout fabToolbar, View dependency) {
        // Example: a 120 px snackbar at translation 0 gives -120, lifting the toolbar 120 px;
        // fully slid out at 120 gives 0, and min keeps it from moving down.
        fabToolbar.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        return true;
    }
}
