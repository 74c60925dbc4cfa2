package com.galvovel.izurvive.bus;

/**
 * Posted when the loot filter changes which loot is shown on the map.
 */
public class LootVisibilityChangedEvent {
}
