// Stand-in for com.github.pelvafen.fabtoolbar.widget.FABToolbarLayout of the FAB-toolbar widget
// library (not served here): a layout holding a floating action button and a toolbar that takes
// the button's place. show() swaps the button for the toolbar, hide() swaps back; there is no
// reveal animation. The button is the FloatingActionButton found among the children (or inside
// one of them); every other child is toolbar.
package com.github.pelvafen.fabtoolbar.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class FABToolbarLayout extends RelativeLayout {

    private boolean toolbarShown = false;

    public FABToolbarLayout(Context context) {
        super(context);
    }

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FABToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // starts with the button showing and the toolbar hidden
        applyState();
    }

    /**
     * Hides the button and shows the toolbar.
     */
    public void show() {
        toolbarShown = true;
        applyState();
    }

    /**
     * Hides the toolbar and shows the button again.
     */
    public void hide() {
        toolbarShown = false;
        applyState();
    }

    /**
     * True while the toolbar is shown instead of the button.
     */
    public boolean isToolbar() {
        return toolbarShown;
    }

    private void applyState() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            FloatingActionButton fab = findFab(child);
            if (fab != null) {
                if (toolbarShown) {
                    fab.hide();
                } else {
                    fab.show();
                }
            } else {
                child.setVisibility(toolbarShown ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static FloatingActionButton findFab(View view) {
        if (view instanceof FloatingActionButton) {
            return (FloatingActionButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                FloatingActionButton fab = findFab(group.getChildAt(i));
                if (fab != null) {
                    return fab;
                }
            }
        }
        return null;
    }
}
