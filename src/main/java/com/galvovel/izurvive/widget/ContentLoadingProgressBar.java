/*
 * Exposes the two constructors needed to create the bar in code or inflate it from XML; all of its
 * behaviour is inherited.
 */
package com.galvovel.izurvive.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Progress bar for pending requests. show() and hide() come from the support library's
 * ContentLoadingProgressBar, which waits a moment before showing and keeps the bar up for a
 * minimum time once shown, so a quick answer causes no flicker.
 */
public class ContentLoadingProgressBar extends android.support.v4.widget.ContentLoadingProgressBar {

    public ContentLoadingProgressBar(Context context) {
        super(context);
    }

    public ContentLoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
