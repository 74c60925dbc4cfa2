/*
 * Connects BoardingWelcomeFragment's nine welcome-line views to its layout. bind looks up each one
 * as a required view in the source, casts it to the field's type and assigns it, and unbind clears
 * the same nine references so the fragment no longer holds the views.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingWelcomeFragment$$ViewBinder<T extends com.galvovel.izurvive.activity.BoardingWelcomeFragment> implements ButterKnife.ViewBinder<T> {

    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        // Each lookup reuses this one variable. The quoted field name is the label ButterKnife
        // puts in the error it raises when the id is missing from the layout.
        View view;
        view = finder.findRequiredView(source, R.id.boarding_welcome_line1_tv, "field 'boardingWelcomeLine1Tv'");
        target.boardingWelcomeLine1Tv = finder.castView(view, R.id.boarding_welcome_line1_tv, "field 'boardingWelcomeLine1Tv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line2_iv, "field 'boardingWelcomeLine2Iv'");
        target.boardingWelcomeLine2Iv = finder.castView(view, R.id.boarding_welcome_line2_iv, "field 'boardingWelcomeLine2Iv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line2_tv, "field 'boardingWelcomeLine2Tv'");
        target.boardingWelcomeLine2Tv = finder.castView(view, R.id.boarding_welcome_line2_tv, "field 'boardingWelcomeLine2Tv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line3_iv, "field 'boardingWelcomeLine3Iv'");
        target.boardingWelcomeLine3Iv = finder.castView(view, R.id.boarding_welcome_line3_iv, "field 'boardingWelcomeLine3Iv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line3_tv, "field 'boardingWelcomeLine3Tv'");
        target.boardingWelcomeLine3Tv = finder.castView(view, R.id.boarding_welcome_line3_tv, "field 'boardingWelcomeLine3Tv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line4_iv, "field 'boardingWelcomeLine4Iv'");
        target.boardingWelcomeLine4Iv = finder.castView(view, R.id.boarding_welcome_line4_iv, "field 'boardingWelcomeLine4Iv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line4_tv, "field 'boardingWelcomeLine4Tv'");
        target.boardingWelcomeLine4Tv = finder.castView(view, R.id.boarding_welcome_line4_tv, "field 'boardingWelcomeLine4Tv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line5_iv, "field 'boardingWelcomeLine5Iv'");
        target.boardingWelcomeLine5Iv = finder.castView(view, R.id.boarding_welcome_line5_iv, "field 'boardingWelcomeLine5Iv'");
        view = finder.findRequiredView(source, R.id.boarding_welcome_line5_tv, "field 'boardingWelcomeLine5Tv'");
        target.boardingWelcomeLine5Tv = finder.castView(view, R.id.boarding_welcome_line5_tv, "field 'boardingWelcomeLine5Tv'");
    }

    @Override
    public void unbind(T target) {
        target.boardingWelcomeLine1Tv = null;
        target.boardingWelcomeLine2Iv = null;
        target.boardingWelcomeLine2Tv = null;
        target.boardingWelcomeLine3Iv = null;
        target.boardingWelcomeLine3Tv = null;
        target.boardingWelcomeLine4Iv = null;
        target.boardingWelcomeLine4Tv = null;
        target.boardingWelcomeLine5Iv = null;
        target.boardingWelcomeLine5Tv = null;
    }

}
