package com.galvovel.izurvive.bus;

/**
 * Posted when a group is shown or hidden on the map.
 */
public class GroupVisibilityChangedEvent {
}
