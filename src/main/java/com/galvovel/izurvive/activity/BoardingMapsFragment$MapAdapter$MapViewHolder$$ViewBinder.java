/*
 * Fills a MapViewHolder from its row view: bind finds each view by id and casts it to the holder
 * field's type, and unbind clears the same fields. The holder's constructor calls ButterKnife.bind
 * with the row view, so the fields are set before onBindViewHolder writes to them.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

/**
 * Binds the six views of a map row. Any missing view makes the bind fail.
 */
public class BoardingMapsFragment$MapAdapter$MapViewHolder$$ViewBinder<T extends BoardingMapsFragment.MapAdapter.MapViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each cast uses the field's declared type, so a view of another class under that id fails at
   * bind time rather than at first use.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_background, "field 'imageBackground'");
    target.imageBackground = finder.castView(view, R.id.image_background, "field 'imageBackground'");
    view = finder.findRequiredView(source, R.id.progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.progress_textview, "field 'progressTv'");
    target.progressTv = finder.castView(view, R.id.progress_textview, "field 'progressTv'");
    view = finder.findRequiredView(source, R.id.download_done, "field 'downloadDoneIv'");
    target.downloadDoneIv = finder.castView(view, R.id.download_done, "field 'downloadDoneIv'");
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = finder.castView(view, R.id.title, "field 'title'");
    view = finder.findRequiredView(source, R.id.type, "field 'type'");
    target.type = finder.castView(view, R.id.type, "field 'type'");
  }

  /**
   * Only the holder's references are dropped; the row views themselves are left as they are.
   */
  @Override public void unbind(T target) {
    target.imageBackground = null;
    target.progressBar = null;
    target.progressTv = null;
    target.downloadDoneIv = null;
    target.title = null;
    target.type = null;
  }
}
