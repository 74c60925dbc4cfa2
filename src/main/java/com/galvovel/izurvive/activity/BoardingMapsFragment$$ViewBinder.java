/*
 * Finds the maps page's list and left spacer in the fragment's inflated root, casting the list to
 * RecyclerView, and nulls both on unbind; onCreateView runs it through ButterKnife.bind(this,
 * rootView).
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingMapsFragment$$ViewBinder<T extends BoardingMapsFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.maps_recycler_view, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.maps_recycler_view, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.maps_weight_left, "field 'mapsWeightLeft'");
    target.mapsWeightLeft = view;
  }

  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.mapsWeightLeft = null;
  }
}
