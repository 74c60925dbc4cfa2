/*
 * Fills the nine row widgets of a map list ViewHolder from one inflated row view, and nulls them
 * all on unbind. Each id must exist in the row layout, and each view must match its field's type.
 * A missing or mismatched view ends binding with an error that names the field. The holder's
 * constructor triggers this binding, so the adapter's bind code can then use every widget without
 * null checks. Unbinding drops the references, but it does not touch the views themselves.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class MapManagementFragment$MapAdapter$ViewHolder$$ViewBinder<T extends com.galvovel.izurvive.activity.MapManagementFragment.MapAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.card_view, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.card_view, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.mapImageView, "field 'mapImageView'");
    target.mapImageView = finder.castView(view, R.id.mapImageView, "field 'mapImageView'");
    view = finder.findRequiredView(source, R.id.title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.title, "field 'titleTextView'");
    view = finder.findRequiredView(source, R.id.type, "field 'typeTextView'");
    target.typeTextView = finder.castView(view, R.id.type, "field 'typeTextView'");
    view = finder.findRequiredView(source, R.id.size, "field 'sizeTextView'");
    target.sizeTextView = finder.castView(view, R.id.size, "field 'sizeTextView'");
    view = finder.findRequiredView(source, R.id.download, "field 'downloadButton'");
    target.downloadButton = finder.castView(view, R.id.download, "field 'downloadButton'");
    view = finder.findRequiredView(source, R.id.updateButton, "field 'updateButton'");
    target.updateButton = finder.castView(view, R.id.updateButton, "field 'updateButton'");
    view = finder.findRequiredView(source, R.id.deleteButton, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.deleteButton, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override
  public void unbind(T target) {
    // Nulls the same nine fields that bind sets, so the two lists must stay in step when a widget
    // is added.
    target.cardView = null;
    target.mapImageView = null;
    target.titleTextView = null;
    target.typeTextView = null;
    target.sizeTextView = null;
    target.downloadButton = null;
    target.updateButton = null;
    target.deleteButton = null;
    target.progressBar = null;
  }
}
