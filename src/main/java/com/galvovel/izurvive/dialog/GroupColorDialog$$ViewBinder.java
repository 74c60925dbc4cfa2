/*
 * Finds the dialog layout's views by id, stores them in GroupColorDialog's view fields and wires
 * the positive and negative buttons to positiveClick and negativeClick. unbind clears the view
 * fields again. findRequiredView fails with the quoted field or method description when an id is
 * missing from the inflated layout, so the layout must contain all six ids.
 */
package com.galvovel.izurvive.dialog;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galvovel.ginfo.pubg.R;

public class GroupColorDialog$$ViewBinder<T extends GroupColorDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.top_panel, "field 'topPanel'");
    target.topPanel = view;
    view = finder.findRequiredView(source, R.id.title, "field 'alertTitle'");
    target.alertTitle = finder.castView(view, R.id.title, "field 'alertTitle'");
    view = finder.findRequiredView(source, R.id.subtitle, "field 'alertSubTitle'");
    target.alertSubTitle = finder.castView(view, R.id.subtitle, "field 'alertSubTitle'");
    view = finder.findRequiredView(source, R.id.color_recycler_view, "field 'colorRecyclerView'");
    target.colorRecyclerView = finder.castView(view, R.id.color_recycler_view, "field 'colorRecyclerView'");
    view = finder.findRequiredView(source, R.id.positive_button, "method 'positiveClick'");
    // The debouncing listener keeps a burst of rapid clicks from calling the handler repeatedly
    // before the first click is handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.positiveClick();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "method 'negativeClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.negativeClick();
      }
    });
  }

  /**
   * Only the four view fields are cleared; the click listeners stay attached to the button views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.topPanel = null;
    target.alertTitle = null;
    target.alertSubTitle = null;
    target.colorRecyclerView = null;
  }
}
