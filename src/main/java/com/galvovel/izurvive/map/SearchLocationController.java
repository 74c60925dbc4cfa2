/*
 * Creates one SearchLocationOverlay for the map view on first use and adds it to the view's
 * overlay list only then, so repeated searches reposition the same marker instead of stacking new
 * ones.
 */
package com.galvovel.izurvive.map;

import org.osmdroid.util.GeoPoint;

/**
 * Marks the searched location on one map view. The marker overlay is added to the map on the
 * first location shown and then moved for each further one.
 */
public class SearchLocationController {

    private final BoundedMapView mapView;
    private SearchLocationOverlay overlay;

    public SearchLocationController(BoundedMapView mapView) {
        this.mapView = mapView;
    }

    public void showLocation(GeoPoint location) {
        if (overlay == null) {
            overlay = new SearchLocationOverlay(mapView.getContext());
            mapView.getOverlays().add(overlay);
        }
        overlay.setLocation(location);
        // Redraws the map so the moved marker appears without waiting for another pan or zoom.
        mapView.invalidate();
    }
}
