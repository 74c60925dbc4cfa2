/*
 * Binds a pack row's card, title, description, unlocked and promoted markers and four skin image
 * views by id into PackViewHolder, and clears every one of them on unbind. Each lookup is
 * required, so a row layout lacking any id fails when the holder is created, with the field
 * description in the message, rather than later with a null.
 */
package com.galvovel.izurvive.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class ShopFragment$ShopPacksAdapter$PackViewHolder$$ViewBinder<T extends ShopFragment.ShopPacksAdapter.PackViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pack_container_cardview, "field 'packContainerCv'");
    target.packContainerCv = finder.castView(view, R.id.pack_container_cardview, "field 'packContainerCv'");
    view = finder.findRequiredView(source, R.id.pack_title_textview, "field 'packTitleTv'");
    target.packTitleTv = finder.castView(view, R.id.pack_title_textview, "field 'packTitleTv'");
    view = finder.findRequiredView(source, R.id.pack_description_textview, "field 'packDescriptionTv'");
    target.packDescriptionTv = finder.castView(view, R.id.pack_description_textview, "field 'packDescriptionTv'");
    // The unlocked and promoted markers are only shown or hidden, so they are kept as plain views
    // with no cast.
    view = finder.findRequiredView(source, R.id.pack_unlocked_view, "field 'packUnlockedView'");
    target.packUnlockedView = view;
    view = finder.findRequiredView(source, R.id.pack_promoted_view, "field 'packPromotedView'");
    target.packPromotedView = view;
    // The order skin0 to skin3 fixes list indexes 0 to 3, which bindPackViewHolder pairs with the
    // pack's skin types and group colors at the same index.
    target.packSkinIvList = ButterKnife.Finder.listOf(new ImageView[]{
        (ImageView) finder.findRequiredView(source, R.id.pack_skin0_imageview, "field 'packSkinIvList'"),
        (ImageView) finder.findRequiredView(source, R.id.pack_skin1_imageview, "field 'packSkinIvList'"),
        (ImageView) finder.findRequiredView(source, R.id.pack_skin2_imageview, "field 'packSkinIvList'"),
        (ImageView) finder.findRequiredView(source, R.id.pack_skin3_imageview, "field 'packSkinIvList'")});
  }

  /**
   * Dropping the references lets the holder outlive its views without keeping them alive.
   */
  @Override public void unbind(T target) {
    target.packContainerCv = null;
    target.packTitleTv = null;
    target.packDescriptionTv = null;
    target.packUnlockedView = null;
    target.packPromotedView = null;
    target.packSkinIvList = null;
  }
}
