/*
 * Copies the activity's selected group color into and out of an instance-state Bundle as a
 * Serializable under "mCurrentGroupColor". restore skips a null bundle and leaves the field as it
 * was; otherwise it sets the field before the parent injector's restore runs. save runs the
 * parent's save first.
 */
package com.galvovel.izurvive.activity;

import android.os.Bundle;

import com.galvovel.izurvive.model.GroupColor;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NewGroupActivity$$Icepick<T extends NewGroupActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper(
      "com.galvovel.izurvive.activity.NewGroupActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mCurrentGroupColor = (GroupColor) H.getSerializable(state, "mCurrentGroupColor");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mCurrentGroupColor", target.mCurrentGroupColor);
  }
}
