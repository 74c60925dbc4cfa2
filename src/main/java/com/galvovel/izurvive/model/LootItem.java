/*
 * Immutable pairing of a loot type with its map position, both fixed by the constructor; check
 * getType for null before using it.
 */
package com.galvovel.izurvive.model;

import org.osmdroid.util.GeoPoint;

/**
 * One loot spot of a loot map. The type is null when the asset names a subtype that LootType does
 * not know.
 */
public class LootItem {
    private LootType type;
    private GeoPoint coordinate;

    public LootItem(LootType type, GeoPoint coordinate) {
        this.type = type;
        this.coordinate = coordinate;
    }

    public LootType getType() {
        return type;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }
}
