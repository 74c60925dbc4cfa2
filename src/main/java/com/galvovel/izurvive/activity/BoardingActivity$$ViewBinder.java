/*
 * Fills the onboarding screen's view fields once its layout is in place. bind looks up each
 * required view by id, casts it where the field is narrower than View, and stores it on the
 * target; unbind nulls the same seven fields. BoardingActivity runs this binder through
 * ButterKnife.bind(this), so that call must come after setContentView.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingActivity$$ViewBinder<T extends BoardingActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // android.R.id.content is the platform frame that holds the activity's content, so rootView is
    // the parent of the boarding layout, not a view inside it.
    view = finder.findRequiredView(source, android.R.id.content, "field 'rootView'");
    target.rootView = view;
    view = finder.findRequiredView(source, R.id.view_pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.view_pager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.page_indicator, "field 'circlePageIndicator'");
    target.circlePageIndicator = finder.castView(view, R.id.page_indicator, "field 'circlePageIndicator'");
    view = finder.findRequiredView(source, R.id.footer_view, "field 'footerView'");
    target.footerView = view;
    view = finder.findRequiredView(source, R.id.previous_button, "field 'previousBtn'");
    target.previousBtn = finder.castView(view, R.id.previous_button, "field 'previousBtn'");
    view = finder.findRequiredView(source, R.id.next_button, "field 'nextBtn'");
    target.nextBtn = finder.castView(view, R.id.next_button, "field 'nextBtn'");
    view = finder.findRequiredView(source, R.id.done_button, "field 'doneBtn'");
    target.doneBtn = finder.castView(view, R.id.done_button, "field 'doneBtn'");
  }

  @Override public void unbind(T target) {
    target.rootView = null;
    target.viewPager = null;
    target.circlePageIndicator = null;
    target.footerView = null;
    target.previousBtn = null;
    target.nextBtn = null;
    target.doneBtn = null;
  }
}
