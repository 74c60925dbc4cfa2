/*
 * Fills the type grid cell's single icon view from its id and clears it on unbind. The same cell
 * layout serves the skin grid, which also needs a lock view.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class NewMarkerDialogFragment$MarkerTypeAdapter$ViewHolder$$ViewBinder<T extends com.galvovel.izurvive.activity.NewMarkerDialogFragment.MarkerTypeAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
  }

  @Override public void unbind(T target) {
    target.icon = null;
  }
}
