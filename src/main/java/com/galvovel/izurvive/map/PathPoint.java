/*
 * Holds one route marker's state across frames: the geo coordinate given at construction, a
 * projected point that must be set before distanceTo runs, and a pixel point rewritten each frame.
 * distanceTo both returns and stores the segment length, and getSegmentDistance later reads that
 * stored length back without computing it again.
 */
package com.galvovel.izurvive.map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.PointL;

/**
 * One marker of a {@link CustomPathOverlay} route: its map coordinate, its zoom-independent
 * projected point, the screen pixel point of the last frame (null when it was not drawn) and the
 * length of the segment that ends at it.
 */
public class PathPoint {

    private IGeoPoint geoPoint;
    private PointL projectedPoint;
    private PointL pixelPoint;
    private double segmentDistance;

    public PathPoint(IGeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    /**
     * Straight distance to the other point in projected pixels (map pixels at zoom level 30), which
     * Map.getPixelToMeterRatio's scaling turns into game meters. It is kept as this point's segment
     * distance, so call it on the later point of a segment.
     */
    public double distanceTo(PathPoint other) {
        // Both points need a projected point set, or this throws NullPointerException. For
        // example, this point at (100, 200) and the other at (103, 204) give dx -3, dy -4 and a
        // distance of 5.
        double dx = projectedPoint.x - other.projectedPoint.x;
        double dy = projectedPoint.y - other.projectedPoint.y;
        segmentDistance = Math.sqrt(dx * dx + dy * dy);
        return segmentDistance;
    }

    public double getSegmentDistance() {
        return segmentDistance;
    }

    public void setGeoPoint(IGeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public PointL getProjectedPoint() {
        return projectedPoint;
    }

    public void setProjectedPoint(PointL projectedPoint) {
        this.projectedPoint = projectedPoint;
    }

    public PointL getPixelPoint() {
        return pixelPoint;
    }

    public void setPixelPoint(PointL pixelPoint) {
        this.pixelPoint = pixelPoint;
    }
}
