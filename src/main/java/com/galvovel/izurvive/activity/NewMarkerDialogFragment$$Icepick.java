/*
 * Saves and restores the dialog's three selection fields (group, marker type and skin type) into a
 * Bundle so they survive recreation. Each value is stored under its field name through the helper,
 * using the Serializable path.
 */
package com.galvovel.izurvive.activity;

import android.os.Bundle;

import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.SkinType;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

/** Don't modify !!! This code is generated. Long live Icepick ! */
@SuppressWarnings({"unchecked", "SimplifiableIfStatement"})
public class NewMarkerDialogFragment$$Icepick<T extends NewMarkerDialogFragment> extends Injector.Object<T> {
  // Holds custom bundlers keyed by name; nothing is added to it in this class, so the helper uses
  // only its built-in Serializable handling.
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.galvovel.izurvive.activity.NewMarkerDialogFragment$$Icepick.", BUNDLERS);
  // A null state means the dialog was not recreated, so the fields keep whatever values they
  // already have.
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.selectedGroup = (Group) H.getSerializable(state, "selectedGroup");
    target.selectedMarkerType = (AnnotationType) H.getSerializable(state, "selectedMarkerType");
    target.selectedSkinType = (SkinType) H.getSerializable(state, "selectedSkinType");
    super.restore(target, state);
  }

  // Mirrors restore: the superclass writes first here, while restore reads the subclass fields
  // before calling the superclass.
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "selectedGroup", target.selectedGroup);
    H.putSerializable(state, "selectedMarkerType", target.selectedMarkerType);
    H.putSerializable(state, "selectedSkinType", target.selectedSkinType);
  }
}
