/*
 * Looks up nav_game_icon_iv and nav_game_title_tv inside the given row source, casts them and
 * stores them in a NavGamesAdapter.ViewHolder's iconIv and titleTv; unbind nulls both.
 * findRequiredView fails with the quoted field description if either view is missing.
 */
package com.galvovel.izurvive.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class MainActivity$NavGamesAdapter$ViewHolder$$ViewBinder<T extends MainActivity.NavGamesAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nav_game_icon_iv, "field 'iconIv'");
    target.iconIv = finder.castView(view, R.id.nav_game_icon_iv, "field 'iconIv'");
    view = finder.findRequiredView(source, R.id.nav_game_title_tv, "field 'titleTv'");
    target.titleTv = finder.castView(view, R.id.nav_game_title_tv, "field 'titleTv'");
  }

  @Override public void unbind(T target) {
    target.iconIv = null;
    target.titleTv = null;
  }
}
