package com.galvovel.izurvive.map;

import org.osmdroid.util.GeoPoint;

/**
 * Receives the taps that {@link TapDetectorOverlay} detects on the map, as map coordinates.
 */
public interface TapDetectorReceiver {

    /**
     * A single tap. Returns true when the tap is consumed.
     */
    boolean onMapTapped(GeoPoint coordinate);

    /**
     * A long press. Returns true when the press is consumed.
     */
    boolean onMapLongPressed(GeoPoint coordinate);

}
