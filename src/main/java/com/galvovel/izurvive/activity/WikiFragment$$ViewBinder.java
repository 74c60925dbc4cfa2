/*
 * Finds the toolbar and web view of a WikiFragment by resource id and casts each to its field's
 * type, then clears both fields on unbind so the fragment drops its references to the views.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class WikiFragment$$ViewBinder<T extends WikiFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the id is absent from the view
    // tree.
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
  }

  @Override public void unbind(T target) {
    target.mActionBarToolbar = null;
    target.mWebView = null;
  }
}
