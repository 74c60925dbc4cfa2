/*
 * Attaches the activity's views from its inflated layout to its fields and later detaches them.
 * bind looks up each view by resource id through the finder and casts it to the field's type;
 * unbind clears the same eleven fields so the activity stops holding the views.
 */
package com.galvovel.izurvive.activity;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class NewGroupActivity$$ViewBinder<T extends NewGroupActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required: findRequiredView fails with an exception naming the field, using the
   * quoted description, when the id is absent from source. A layout that drops one of these ids
   * therefore breaks binding at once instead of leaving a null field. castView reports the same
   * description when the view has the wrong type. mHeaderBar is only located, not cast, because
   * its field is a plain View.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mHeaderBar = finder.findRequiredView(source, R.id.headerBar, "field 'mHeaderBar'");
    target.mActionBarToolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar_actionbar, "field 'mActionBarToolbar'"), R.id.toolbar_actionbar, "field 'mActionBarToolbar'");
    target.mToolbarTitle = finder.castView(finder.findRequiredView(source, R.id.toolbar_title, "field 'mToolbarTitle'"), R.id.toolbar_title, "field 'mToolbarTitle'");
    target.mCreateButton = finder.castView(finder.findRequiredView(source, R.id.create, "field 'mCreateButton'"), R.id.create, "field 'mCreateButton'");
    target.mJoinButton = finder.castView(finder.findRequiredView(source, R.id.join, "field 'mJoinButton'"), R.id.join, "field 'mJoinButton'");
    target.mProgressBar = finder.castView(finder.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'"), R.id.progress_bar, "field 'mProgressBar'");
    target.mGroupNameEt = finder.castView(finder.findRequiredView(source, R.id.group_name, "field 'mGroupNameEt'"), R.id.group_name, "field 'mGroupNameEt'");
    target.mGroupNameErrorTv = finder.castView(finder.findRequiredView(source, R.id.group_name_error, "field 'mGroupNameErrorTv'"), R.id.group_name_error, "field 'mGroupNameErrorTv'");
    target.mGroupPasswordEt = finder.castView(finder.findRequiredView(source, R.id.group_password, "field 'mGroupPasswordEt'"), R.id.group_password, "field 'mGroupPasswordEt'");
    target.mGroupPasswordErrorTv = finder.castView(finder.findRequiredView(source, R.id.group_password_error, "field 'mGroupPasswordErrorTv'"), R.id.group_password_error, "field 'mGroupPasswordErrorTv'");
    target.colorRecyclerView = finder.castView(finder.findRequiredView(source, R.id.color_recycler_view, "field 'colorRecyclerView'"), R.id.color_recycler_view, "field 'colorRecyclerView'");
  }

  /**
   * Each field set in bind is cleared here, so a new binding needs its matching reset.
   */
  @Override public void unbind(T target) {
    target.mHeaderBar = null;
    target.mActionBarToolbar = null;
    target.mToolbarTitle = null;
    target.mCreateButton = null;
    target.mJoinButton = null;
    target.mProgressBar = null;
    target.mGroupNameEt = null;
    target.mGroupNameErrorTv = null;
    target.mGroupPasswordEt = null;
    target.mGroupPasswordErrorTv = null;
    target.colorRecyclerView = null;
  }
}
