/*
 * Binds the profile layout's views into a ProfileFragment's fields and connects the username field
 * and the floating button to the fragment's handler methods. bind looks up each view by resource
 * id in the source, casts it to the field's type, assigns it, and then attaches listeners that
 * forward events to the target. unbind nulls every field that bind assigned. The fragment runs
 * these through ButterKnife.bind in onCreateView and ButterKnife.unbind in onDestroyView.
 */
package com.galvovel.izurvive.activity;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.galvovel.ginfo.pubg.R;

public class ProfileFragment$$ViewBinder<T extends ProfileFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that includes this description when the id is absent,
    // so a layout lacking any of these ids stops binding at that view.
    view = finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mActionBarToolbar = finder.castView(view, R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    view = finder.findRequiredView(source, R.id.username_hint, "field 'mUsernameHint'");
    target.mUsernameHint = finder.castView(view, R.id.username_hint, "field 'mUsernameHint'");
    // One lookup serves the field and both listeners, so the same view local is used for the cast
    // and the two listener calls before it is reassigned.
    view = finder.findRequiredView(source, R.id.username, "field 'mUsername', method 'onUsernameEditorAction', and method 'onUsernameFocusChange'");
    target.mUsername = finder.castView(view, R.id.username, "field 'mUsername'");
    ((TextView) view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          // The fragment's handler always returns false, so the event is not consumed and the
          // editor still runs its default action.
          return target.onUsernameEditorAction(p0, p1, p2);
        }
      });
    view.setOnFocusChangeListener(
      new android.view.View.OnFocusChangeListener() {
        @Override public void onFocusChange(
          android.view.View p0,
          boolean p1
        ) {
          target.onUsernameFocusChange(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.groups_recycler_view, "field 'mGroupsRecyclerView'");
    target.mGroupsRecyclerView = finder.castView(view, R.id.groups_recycler_view, "field 'mGroupsRecyclerView'");
    view = finder.findRequiredView(source, R.id.profile_no_groups_textview, "field 'noGroupsTv'");
    target.noGroupsTv = finder.castView(view, R.id.profile_no_groups_textview, "field 'noGroupsTv'");
    view = finder.findRequiredView(source, R.id.fab, "field 'mFab' and method 'openNewGroup'");
    target.mFab = finder.castView(view, R.id.fab, "field 'mFab'");
    // DebouncingOnClickListener ignores further clicks until its posted re-enable runs, so a burst
    // of taps within one frame calls openNewGroup once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.openNewGroup();
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in bind stay on the views and keep their
   * references to target.
   */
  @Override public void unbind(T target) {
    target.mActionBarToolbar = null;
    target.mUsernameHint = null;
    target.mUsername = null;
    target.mGroupsRecyclerView = null;
    target.noGroupsTv = null;
    target.mFab = null;
  }
}
