/*
 * Finds the two text views of a LocationSearchAdapter row holder by resource id and casts each to
 * TextView, then nulls both on unbind so the holder no longer refers to the row's views.
 */
package com.galvovel.izurvive.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

/**
 * text1 and text2 must both be present in the row layout.
 */
public class LocationSearchAdapter$ViewHolder$$ViewBinder<T extends LocationSearchAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text1, "field 'textView1'");
    // castView checks that the found view fits the field's TextView type.
    target.textView1 = finder.castView(view, R.id.text1, "field 'textView1'");
    view = finder.findRequiredView(source, R.id.text2, "field 'textView2'");
    target.textView2 = finder.castView(view, R.id.text2, "field 'textView2'");
  }

  @Override public void unbind(T target) {
    target.textView1 = null;
    target.textView2 = null;
  }
}
