/*
 * Connects CommunityFragment's toolbar and web view fields to its layout: bind looks both up as
 * required views, casts and assigns them, and unbind nulls both references.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class CommunityFragment$$ViewBinder<T extends com.galvovel.izurvive.activity.CommunityFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The toolbar is bound before the web view, and a missing id raises an error naming the
        // quoted field.
        view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
        target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
        view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
        target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    }

    @Override
    public void unbind(T target) {
        target.mActionBarToolbar = null;
        target.mWebView = null;
    }

}
