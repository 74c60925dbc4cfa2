/*
 * Binds the hint row's OK button by id into HintViewHolder, failing at bind time if the row layout
 * lacks it, and nulls the reference on unbind.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class ShopFragment$ShopPacksAdapter$HintViewHolder$$ViewBinder<T extends ShopFragment.ShopPacksAdapter.HintViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ad_removal_hint_ok_button, "field 'adRemovalHintOkBtn'");
    target.adRemovalHintOkBtn = finder.castView(view, R.id.ad_removal_hint_ok_button, "field 'adRemovalHintOkBtn'");
  }

  @Override public void unbind(T target) {
    target.adRemovalHintOkBtn = null;
  }
}
