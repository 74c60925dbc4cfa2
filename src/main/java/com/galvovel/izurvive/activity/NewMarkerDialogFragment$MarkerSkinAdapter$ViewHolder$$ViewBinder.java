/*
 * Fills the skin grid cell's two image views, the skin icon and the lock overlay, from a cell
 * view, and clears them on unbind. Both ids must exist in the cell layout or binding fails.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class NewMarkerDialogFragment$MarkerSkinAdapter$ViewHolder$$ViewBinder<T extends com.galvovel.izurvive.activity.NewMarkerDialogFragment.MarkerSkinAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findRequiredView(source, R.id.locked, "field 'locked'");
    target.locked = finder.castView(view, R.id.locked, "field 'locked'");
  }

  @Override public void unbind(T target) {
    target.icon = null;
    target.locked = null;
  }
}
