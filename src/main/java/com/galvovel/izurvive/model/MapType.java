/*
 * Renaming a constant breaks the reading of maps.json, whose strings must match these names
 * exactly.
 */
package com.galvovel.izurvive.model;

/**
 * Kind of imagery of a map; maps.json names it as "TOPOGRAPHIC" or "SATELLITE".
 */
public enum MapType {
    TOPOGRAPHIC, SATELLITE
}
