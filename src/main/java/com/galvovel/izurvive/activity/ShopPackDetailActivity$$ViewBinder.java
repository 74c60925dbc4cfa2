/*
 * Binds ShopPackDetailActivity's toolbar, hint text, description, price progress indicator,
 * purchase button and four skin views by id, and wires clicks on the purchase button to
 * purchasePack. Every lookup is required, so a layout missing any id fails when bind runs, with
 * the field description in the message.
 */
package com.galvovel.izurvive.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galvovel.ginfo.pubg.R;

public class ShopPackDetailActivity$$ViewBinder<T extends ShopPackDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    view = finder.findRequiredView(source, R.id.ad_removal_hint_tv, "field 'adRemovalHintTv'");
    target.adRemovalHintTv = finder.castView(view, R.id.ad_removal_hint_tv, "field 'adRemovalHintTv'");
    view = finder.findRequiredView(source, R.id.pack_description_textview, "field 'packDescriptionTv'");
    target.packDescriptionTv = finder.castView(view, R.id.pack_description_textview, "field 'packDescriptionTv'");
    view = finder.findRequiredView(source, R.id.sku_loaded_progress_indicator, "field 'skuLoadedProgressIndicator'");
    target.skuLoadedProgressIndicator = finder.castView(view, R.id.sku_loaded_progress_indicator, "field 'skuLoadedProgressIndicator'");
    // The description names both the field and the click method, since this single lookup serves
    // both.
    view = finder.findRequiredView(source, R.id.purchase_button, "field 'purchaseButton' and method 'purchasePack'");
    target.purchaseButton = finder.castView(view, R.id.purchase_button, "field 'purchaseButton'");
    // The debouncing listener disables itself on a click and re-enables itself after the current
    // one is handled, so taps landing in between do not call purchasePack again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View clickedView
      ) {
        target.purchasePack();
      }
    });
    // The list order skin0 to skin3 sets the indexes that showPack pairs with the pack's skin
    // types and group colors.
    target.packSkinIvList = ButterKnife.Finder.listOf(new TextView[]{
        (TextView) finder.findRequiredView(source, R.id.pack_skin0_imageview, "field 'packSkinIvList'"),
        (TextView) finder.findRequiredView(source, R.id.pack_skin1_imageview, "field 'packSkinIvList'"),
        (TextView) finder.findRequiredView(source, R.id.pack_skin2_imageview, "field 'packSkinIvList'"),
        (TextView) finder.findRequiredView(source, R.id.pack_skin3_imageview, "field 'packSkinIvList'")});
  }

  /**
   * Only field references are cleared; the click listener set during bind stays on the button.
   */
  @Override public void unbind(T target) {
    target.mActionBarToolbar = null;
    target.adRemovalHintTv = null;
    target.packDescriptionTv = null;
    target.skuLoadedProgressIndicator = null;
    target.purchaseButton = null;
    target.packSkinIvList = null;
  }
}
