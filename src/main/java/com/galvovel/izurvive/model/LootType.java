/*
 * Kinds of map points of interest. Each one resolves its label and icon from resources named
 * loot_type_<lowercased constant> and keeps its own visibility flag in shared preferences. When a
 * resource is missing, a warning is logged; display names fall back to the constant name and icons
 * to 0.
 */
package com.galvovel.izurvive.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovel.izurvive.activity.App;

import java.util.Locale;

import timber.log.Timber;

public enum LootType {
    FARM_LOW,
    FARM_MEDIUM,
    FARM_HIGH,
    MILITARY_LOW,
    MILITARY_MEDIUM,
    MILITARY_HIGH,
    RESIDENTIAL_LOW,
    RESIDENTIAL_MEDIUM,
    RESIDENTIAL_HIGH,
    INDUSTRIAL_LOW,
    INDUSTRIAL_MEDIUM,
    INDUSTRIAL_HIGH,
    JEEP,
    PICKUP,
    ATV,
    BIKE,
    BUS,
    TRACTOR,
    BOAT,
    CAR,
    MOTORCYCLE,
    HELICOPTER,
    GAS_STATION,
    GARAGE,
    WATER_TOWER,
    LIGHTHOUSE,
    CHURCH,
    WATCH_TOWER,
    HOSPITAL,
    MEDICAL_TENT,
    MEDICAL_CENTER,
    MILITARY_VARIOUS,
    BARRACK,
    PRISON,
    FIRESTATION,
    ATC_TOWER,
    POLICE_STATION,
    RADIO_TOWER,
    CRASHSITE,
    FARM,
    DEERSTAND,
    FEEDSHACK,
    HOUSE_PIANO,
    GENERALSTORE,
    BAR,
    OFFICE,
    WATER_PUMP,
    POND,
    V3S,
    V3S_CARGO,
    CIVILIAN_SEDAN,
    OFFROAD_HATCHBACK,
    TRANSIT_BUS,
    HELICOPTER_CRASHSITE,
    POLICE_CAR_CRASHSITE,
    SMALL_BOAT_CRASHSITE,
    PLAYER_SPAWN,
    GUARDHOUSE,
    WOLVE_SPAWN,
    HOUSE,
    CAR_GARAGE,
    CAR_SPAWN,
    BOAT_SPAWN,
    BUNKER,
    IRON,
    COAL,
    BRIMSTONE,
    CRYSTAL,
    ICE,
    STAR_METAL,
    SHALEBACK_NEST,
    CAVE,
    CAVE_SPIDER,
    CAVE_SPIDER_BOSS,
    CAVE_CROCODILE,
    CAVE_EXILE,
    CAVE_UNDEAD,
    CAVE_UNDEAD_KAPPA,
    CAVE_DREGS_DUNGEON,
    CAVE_IMP,
    DRAGON,
    SPIDER,
    ROCKNOSE,
    RHINO,
    ELEPHANT,
    HYENA,
    LOCUST,
    SCORPION,
    SKELETON,
    KUDO,
    FROST_GIANT,
    SHRINE_MITRA,
    SHRINE_SET,
    SHRINE_YOG,
    NPC_VILLAGE,
    NPC_CAMP,
    TEACHER_MITRA,
    TEACHER_SET,
    TEACHER_YOG
    ;


    public String getDisplayName() {
        // CAVE_SPIDER_BOSS, for example, looks up the string loot_type_cave_spider_boss.
        int resourceIdentifier = App.getContext().getResources().getIdentifier("loot_type_" + this.name().toLowerCase(Locale.ENGLISH), "string",  App.getContext().getPackageName());
        if(resourceIdentifier != 0){
            return App.getContext().getString(resourceIdentifier);
        }
        Timber.w("Name for Loot-Type not found %s", this.name());
        return this.name();
    }
    /**
     * Uses the same name as the string lookup, but among the drawables. It returns 0, the id
     * getIdentifier uses for no resource, when no image exists.
     */
    public int getDrawableIdentifier() {
        int resourceIdentifier = App.getContext().getResources().getIdentifier("loot_type_" + this.name().toLowerCase(Locale.ENGLISH), "drawable",  App.getContext().getPackageName());
        if(resourceIdentifier != 0){
            return resourceIdentifier;
        }
        Timber.w("Image for Loot-Type not found %s", this.name());
        return 0;
    }

    /**
     * Stored separately from LootCategory's flags, keyed by the constant name, and defaults to
     * visible.
     */
    public boolean isVisible() {
        final SharedPreferences pref = App.getContext().getSharedPreferences("loot_type_preference", Context.MODE_PRIVATE);
        return pref.getBoolean(this.name(), true);
    }

    /**
     * apply() commits asynchronously, but a read right after still sees the new value in memory.
     */
    public void setVisible(boolean visible) {
        final SharedPreferences pref = App.getContext().getSharedPreferences("loot_type_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(this.name(), visible);
        editor.apply();
    }




}
