/*
 * Fills the four views of a ColorAdapter row holder from the row by resource id, and clears them
 * again on unbind.
 */
package com.galvovel.izurvive.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class ColorAdapter$ViewHolder$$ViewBinder<T extends ColorAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // color, fillColor and container are plain View fields, so they are assigned directly. Only
    // selected needs a cast to ImageView, which castView checks against the field's type.
    view = finder.findRequiredView(source, R.id.menu_color, "field 'color'");
    target.color = view;
    view = finder.findRequiredView(source, R.id.fill_color, "field 'fillColor'");
    target.fillColor = view;
    view = finder.findRequiredView(source, R.id.selected, "field 'selected'");
    target.selected = finder.castView(view, R.id.selected, "field 'selected'");
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = view;
  }

  @Override public void unbind(T target) {
    target.color = null;
    target.fillColor = null;
    target.selected = null;
    target.container = null;
  }
}
