/*
 * Connects BoardingProfileFragment's username field to its layout: bind looks up the required
 * username edit text in the source, casts it and stores it on the target, and unbind clears that
 * reference.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingProfileFragment$$ViewBinder<T extends com.galvovel.izurvive.activity.BoardingProfileFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.username_edit_text, "field 'usernameEt'");
        target.usernameEt = finder.castView(view, R.id.username_edit_text, "field 'usernameEt'");
    }

    @Override
    public void unbind(T target) {
        target.usernameEt = null;
    }

}
