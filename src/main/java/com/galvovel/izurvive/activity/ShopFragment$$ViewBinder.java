/*
 * Binds ShopFragment's toolbar and pack list by id from the given source and clears both on
 * unbind; each lookup is required, so a layout missing either id fails at bind time with the
 * quoted field name.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class ShopFragment$$ViewBinder<T extends ShopFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    view = finder.findRequiredView(source, R.id.shop_packs_recyclerview, "field 'packsRecyclerView'");
    target.packsRecyclerView = finder.castView(view, R.id.shop_packs_recyclerview, "field 'packsRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mActionBarToolbar = null;
    target.packsRecyclerView = null;
  }
}
