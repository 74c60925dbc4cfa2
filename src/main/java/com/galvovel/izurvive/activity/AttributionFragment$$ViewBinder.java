/*
 * Butter Knife binder for the attribution fragment's toolbar field: bind finds the required
 * toolbar view in the given source and casts it into the field, and unbind sets the field back to
 * null.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

// Generated code from Butter Knife. Do not modify!
public class AttributionFragment$$ViewBinder<T extends AttributionFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
  }

  @Override public void unbind(T target) {
    target.mActionBarToolbar = null;
  }
}
