/*
 * Saves GroupColorDialog's mCurrentGroupColor into a Bundle and restores it from one, so the
 * pending color choice survives recreation. GroupColorDialog calls save from onSaveInstanceState
 * and restore at the start of onCreateView.
 */
package com.galvovel.izurvive.dialog;

import android.os.Bundle;

import com.galvovel.izurvive.model.GroupColor;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class GroupColorDialog$$Icepick<T extends GroupColorDialog> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.galvovel.izurvive.dialog.GroupColorDialog$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state means a first creation, so the field keeps its current value and the parent
    // restore is skipped.
    if (state == null) {
      return;
    }
    target.mCurrentGroupColor = (GroupColor) HELPER.getSerializable(state, "mCurrentGroupColor");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putSerializable(state, "mCurrentGroupColor", target.mCurrentGroupColor);
  }
}
