/*
 * Binds the five views of one group row into a GroupsAdapter.ViewHolder, looking each up by id in
 * the row view and casting it to the field's type; the ViewHolder constructor runs this through
 * ButterKnife.bind. No listeners are attached here, since onBindViewHolder sets them for each row,
 * and unbind clears the same five fields.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class ProfileFragment$GroupsAdapter$ViewHolder$$ViewBinder<T extends ProfileFragment.GroupsAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a row layout missing any of these ids fails when the holder is
    // built rather than leaving a field null.
    view = finder.findRequiredView(source, R.id.group_color, "field 'groupColor'");
    target.groupColor = finder.castView(view, R.id.group_color, "field 'groupColor'");
    view = finder.findRequiredView(source, R.id.group_name, "field 'groupName'");
    target.groupName = finder.castView(view, R.id.group_name, "field 'groupName'");
    view = finder.findRequiredView(source, R.id.group_password, "field 'groupPassword'");
    target.groupPassword = finder.castView(view, R.id.group_password, "field 'groupPassword'");
    view = finder.findRequiredView(source, R.id.more, "field 'more'");
    target.more = finder.castView(view, R.id.more, "field 'more'");
    view = finder.findRequiredView(source, R.id.visibility, "field 'visibility'");
    target.visibility = finder.castView(view, R.id.visibility, "field 'visibility'");
  }

  @Override public void unbind(T target) {
    target.groupColor = null;
    target.groupName = null;
    target.groupPassword = null;
    target.more = null;
    target.visibility = null;
  }
}
