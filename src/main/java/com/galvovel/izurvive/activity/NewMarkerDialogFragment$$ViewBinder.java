/*
 * Connects the dialog's layout to its fields and buttons. It looks up six views by id and casts
 * each to its field's type, then wires the positive and negative buttons to submitMarker and
 * cancel. unbind clears the view fields so the fragment stops referring to a discarded layout.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galvovel.ginfo.pubg.R;

public class NewMarkerDialogFragment$$ViewBinder<T extends com.galvovel.izurvive.activity.NewMarkerDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with a message built from the quoted description if the id is absent,
    // so the layout must contain every one of these views.
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.group_spinner, "field 'groupSpinner'");
    target.groupSpinner = finder.castView(view, R.id.group_spinner, "field 'groupSpinner'");
    view = finder.findRequiredView(source, R.id.marker_name, "field 'markerNameEt'");
    target.markerNameEt = finder.castView(view, R.id.marker_name, "field 'markerNameEt'");
    view = finder.findRequiredView(source, R.id.marker_name_error, "field 'markerNameErrorTv'");
    target.markerNameErrorTv = finder.castView(view, R.id.marker_name_error, "field 'markerNameErrorTv'");
    view = finder.findRequiredView(source, R.id.marker_type_recycler_view, "field 'markerTypeRecyclerView'");
    target.markerTypeRecyclerView = finder.castView(view, R.id.marker_type_recycler_view, "field 'markerTypeRecyclerView'");
    view = finder.findRequiredView(source, R.id.marker_skin_recycler_view, "field 'markerSkinRecyclerView'");
    target.markerSkinRecyclerView = finder.castView(view, R.id.marker_skin_recycler_view, "field 'markerSkinRecyclerView'");
    view = finder.findRequiredView(source, R.id.positive_button, "method 'submitMarker'");
    // The debouncing listener drops a second click that arrives before the first has been handled,
    // so a double tap cannot submit the same marker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.submitMarker();
      }
    });
    view = finder.findRequiredView(source, R.id.negative_button, "method 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.cancel();
      }
    });
  }

  /**
   * Only the view fields are cleared here; the click listeners stay on the button views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.groupSpinner = null;
    target.markerNameEt = null;
    target.markerNameErrorTv = null;
    target.markerTypeRecyclerView = null;
    target.markerSkinRecyclerView = null;
  }
}
