/*
 * Loot categories whose constant names double as keys. Lowercased, a name selects a string
 * resource; as it stands, it keys that category's visibility in shared preferences. Renaming a
 * constant therefore loses its label and its stored setting. A separate preference file holds a
 * global switch.
 */
package com.galvovel.izurvive.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovel.izurvive.activity.App;

import java.util.Locale;

import timber.log.Timber;

public enum LootCategory {
    MILITARY,
    CRASHSITE,
    MEDICAL,
    WATER,
    URBAN,
    RURAL,
    SUPPORT,
    FARM,
    INDUSTRIAL,
    RESIDENTIAL,
    VEHICLE,
    MISC,
    ANIMAL,
    LANDMARK,
    LOOT,
    RESOURCE,
    CREATURE,
    CAVE,
    SHRINE,
    NPC
    ;


    public String getDisplayName() {
        // CRASHSITE looks up loot_category_crashsite. Locale.ENGLISH keeps the lowercasing
        // independent of the device language.
        int resourceIdentifier = App.getContext().getResources().getIdentifier("loot_category_" + this.name().toLowerCase(Locale.ENGLISH), "string",  App.getContext().getPackageName());
        // getIdentifier returns 0 when no resource matches, and the constant's own name is shown
        // instead.
        if(resourceIdentifier != 0){
            return App.getContext().getString(resourceIdentifier);
        }
        Timber.w("Name for Loot-Category not found: %s", this.name());
        return this.name();
    }

    public boolean isVisible() {
        final SharedPreferences pref = App.getContext().getSharedPreferences("loot_preference", Context.MODE_PRIVATE);
        // Categories stay visible until they are explicitly hidden.
        return pref.getBoolean(this.name(), true);
    }

    public void setVisible(boolean visible) {
        final SharedPreferences pref = App.getContext().getSharedPreferences("loot_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(this.name(), visible);
        // apply() updates the in-memory value at once and writes it to disk in the background.
        editor.apply();
    }

    /**
     * Kept in its own preference file, separate from the per-category flags, and defaults to true.
     */
    public static boolean isVisibleGlobal() {
        final SharedPreferences pref = App.getContext().getSharedPreferences("preference_loot_global", Context.MODE_PRIVATE);
        return pref.getBoolean("preference_name_loot_global", true);
    }

    public static void setVisibleGlobal(boolean visible) {
        final SharedPreferences pref = App.getContext().getSharedPreferences("preference_loot_global", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("preference_name_loot_global", visible);
        editor.apply();
    }



}
