/*
 * Lets the user drag once across the map to draw a straight path clipped to the map's scrollable
 * bounds, and shades two corridors around that path, each clipped to the same bounds. The overlay
 * draws nothing itself: it owns a polyline and two polygons, adds them to the map view, and
 * rebuilds them on each scroll event. Touch handling moves from disabled, to active until a drag
 * is released, to finished until setEnabled is called again, which also clears all three shapes.
 * The geometry is worked out in Mercator pixels of a zoom-30 world and turned back into geo points
 * for drawing.
 */
package com.galvovel.izurvive.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import com.galvovel.izurvive.map.LineMath.Line;
import com.galvovel.izurvive.model.PlanePathParams;
import com.galvovel.izurvive.util.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class PlanePathOverlay extends Overlay {

    /**
     * Set once a scroll happens, so only a drag, not a plain tap, ends the gesture on release.
     */
    private boolean scrolled = false;
    /**
     * True while disabled or after a drag ends; it blocks further touch handling until
     * setEnabled(true).
     */
    private boolean finished = false;
    private BoundedMapView mapView;

    private Polyline pathLine;
    private Polygon likelyArea, possibleArea;
    private Point downPoint, currentPoint;
    /**
     * Both lengths are 0 when params is null.
     */
    private float likelyLength, possibleLength;

    public PlanePathOverlay(BoundedMapView mapView, PlanePathParams params) {

        this.mapView = mapView;

        likelyLength = (params != null) ? params.lengthLikely : 0;
        possibleLength = (params != null) ? params.lengthPossible : 0;

        likelyArea = new Polygon();
        likelyArea.setFillColor(Color.argb(76, 255, 214, 0)); // 30%
        likelyArea.setStrokeWidth(6);
        likelyArea.setStrokeColor(Color.argb(216, 255, 214, 0)); // 85%
        // Shapes are added in the order likely area, possible area, path line, so the line is
        // added last.
        mapView.getOverlays().add(likelyArea);

        possibleArea = new Polygon();
        possibleArea.setFillColor(Color.argb(76, 0, 200, 83));   // 30%
        possibleArea.setStrokeWidth(0);
        possibleArea.setStrokeColor(Color.TRANSPARENT);
        mapView.getOverlays().add(possibleArea);

        pathLine = new Polyline();
        pathLine.setColor(Color.argb(216, 255, 255, 255));   // 85%
        pathLine.setWidth(6);
        mapView.getOverlays().add(pathLine);

        // Starts disabled and finished, so touches are not handled until the overlay is enabled.
        setEnabled(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling clears finished, which allows one new drag; disabling marks the gesture
        // finished.
        finished = !enabled;
        scrolled = false;
        // Empties every shape, so each enable or disable starts from a blank map.
        pathLine.setPoints(new ArrayList<GeoPoint>());
        possibleArea.setPoints(new ArrayList<GeoPoint>());
        likelyArea.setPoints(new ArrayList<GeoPoint>());
        likelyArea.setHoles(new ArrayList<List<GeoPoint>>());
        possibleArea.setEnabled(enabled);
        likelyArea.setEnabled(enabled);
        pathLine.setEnabled(enabled);
        mapView.invalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {}

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        boolean handled = false;
        if (isEnabled() && !finished) {
            // A release after a drag ends the gesture; a release with no scroll keeps waiting for
            // a drag.
            if (event.getAction() == MotionEvent.ACTION_UP && scrolled) {
                finished = true;
            }
            // When disabled or finished, false is returned and the event is not consumed here.
            handled = super.onTouchEvent(event, mapView);
        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY, MapView mapView) {
        boolean consumed = false;
        if (isEnabled() && !finished) {
            consumed = true;
            scrolled = true;
            // event1 is the drag's down event, so the path always runs from the first touch to the
            // current finger position.
            downPoint = new Point((int) event1.getX(), (int) event1.getY());
            currentPoint = new Point((int) event2.getX(), (int) event2.getY());
            updatePath(downPoint, currentPoint);
        }
        return consumed;
    }

    /**
     * Rebuilds the line and both corridors from scratch on every scroll step.
     */
    private void updatePath(Point downPoint, Point currentPoint) {
        PointL downPosInMercPix = toMercatorPoint(downPoint.x, downPoint.y);
        PointL currPosInMercPix = toMercatorPoint(currentPoint.x, currentPoint.y);
        Vector2 start = new Vector2(downPosInMercPix.x, downPosInMercPix.y);
        Vector2 end = new Vector2(currPosInMercPix.x, currPosInMercPix.y);
        Line path = new Line(start, end);

        // The path is clipped to the scrollable area limit, which is expressed in the same
        // projected pixel space.
        BoundingBox boundingBox = mapView.getScrollableAreaLimit();
        RectL bounds = toScreenRect(boundingBox);
        Line clippedPath = LineMath.clipLine(path, bounds);

        // Update the path line
        GeoPoint lineStart = toGeoPoint((long) clippedPath.start.x, (long) clippedPath.start.y);
        GeoPoint lineEnd = toGeoPoint((long) clippedPath.end.x, (long) clippedPath.end.y);
        List<GeoPoint> lineStops = new ArrayList<>();
        lineStops.add(lineStart);
        lineStops.add(lineEnd);
        pathLine.setPoints(lineStops);

        // Compute region corners for possible area
        long possibleMetersInMapPixels = (long) (likelyLength * Math.pow(2, mapView.getZoomLevelDouble() - 1) * 1.8f);
        long likelyMetersInMapPixels = (long) (possibleLength * Math.pow(2, mapView.getZoomLevelDouble() - 1) * 1.8f);

        double correction = mapView.getProjection().getProjectedPowerDifference();

        // Multiplying a long by a double in a compound assignment truncates the result back to
        // long.
        possibleMetersInMapPixels *= correction;
        List<PointL> possiblePerimeterCorners = computeRegionCorners(clippedPath, bounds, possibleMetersInMapPixels);
        List<GeoPoint> possiblePerimeterCornersGeo = new ArrayList<>();
        for (PointL p : possiblePerimeterCorners) {
            GeoPoint g = toGeoPoint(p.x, p.y);
            possiblePerimeterCornersGeo.add(new GeoPoint(g.getLatitude(), g.getLongitude()));
        }
        possibleArea.setPoints(possiblePerimeterCornersGeo);

        // Compute region corners for likely area
        likelyMetersInMapPixels *= correction;
        List<PointL> likelyPerimeterCorners = computeRegionCorners(clippedPath, bounds, likelyMetersInMapPixels);
        List<GeoPoint> likelyPerimeterCornersGeo = new ArrayList<>();
        for (PointL p : likelyPerimeterCorners) {
            GeoPoint g = toGeoPoint(p.x, p.y);
            likelyPerimeterCornersGeo.add(new GeoPoint(g.getLatitude(), g.getLongitude()));
        }
        likelyArea.setPoints(likelyPerimeterCornersGeo);

        List<List<GeoPoint>> likelyHoles = new ArrayList<>();
        // The possible ring is reversed and becomes the likely polygon's only hole, so the likely
        // shading leaves the possible area uncovered.
        Collections.reverse(possiblePerimeterCornersGeo);
        likelyHoles.add(possiblePerimeterCornersGeo);
        likelyArea.setHoles(likelyHoles);

        mapView.invalidate();
    }

    /**
     * Converts a screen point to Mercator pixels at the current zoom, then scales it by the
     * projected power difference into the space used by toScreenRect and toGeoPoint.
     */
    public PointL toMercatorPoint(int x, int y) {
        double correction = mapView.getProjection().getProjectedPowerDifference();
        PointL mercator = mapView.getProjection().toMercatorPixels(x, y, null);
        return new PointL((long) (mercator.x * correction), (long) (mercator.y * correction));
    }

    public RectL toScreenRect(BoundingBox boundingBox) {
        GeoPoint upLeftGeo = new GeoPoint(boundingBox.getLatNorth(), boundingBox.getLonWest());
        // Uses projected pixels so the rectangle can be compared directly with points from
        // toMercatorPoint.
        PointL tl = mapView.getProjection().toProjectedPixels(upLeftGeo.getLatitude(), upLeftGeo.getLongitude(), true, null);
        GeoPoint downRightGeo = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
        PointL br = mapView.getProjection().toProjectedPixels(downRightGeo.getLatitude(), downRightGeo.getLongitude(), true, null);
        return new RectL(tl.x, tl.y, br.x, br.y);
    }

    public GeoPoint toGeoPoint(long x, long y) {
        // Reads the coordinates in a world of MapSize(30) pixels; both wrap flags are off, so
        // values outside that range are not wrapped.
        return TileSystem.getGeoFromMercator(x, y, TileSystem.MapSize(30.0), null, false, false);
    }

    // Builds the corridor of the given half-width around the line, clipped to the bounds,
    // as points sorted by their angle around the bounds center.
    private List<PointL> computeRegionCorners(Line line, RectL bounds, long thickness) {

        Vector2 start = line.start;
        Vector2 end = line.end;
        Vector2 lineVec = end.subtract(start);
        Vector2 normal = lineVec.normalize();

        // normalize returns null for a zero-length line, such as a drag that ends where it began;
        // the empty list then clears the polygon.
        if (normal == null) {
            return new ArrayList<>();
        }

        // Rotating the unit direction by 90° and scaling it gives the sideways offset; for
        // example, a horizontal path with thickness 10 is shifted by (0, +10) for one edge and (0,
        // −10) for the other.
        Vector2 normalVec = normal.rotate((float) Math.PI / 2f).scale(thickness);

        Vector2 startPlus = start.add(normalVec);
        Vector2 endPlus = end.add(normalVec);
        Vector2 startMinus = start.subtract(normalVec);
        Vector2 endMinus = end.subtract(normalVec);

        Line leftEdge = new Line(startPlus, endPlus);
        Line rightEdge = new Line(startMinus, endMinus);
        leftEdge = LineMath.clipLine(leftEdge, bounds);
        rightEdge = LineMath.clipLine(rightEdge, bounds);

        // If the two clipped edges point more than 0.5 rad apart, the right edge is reversed so
        // both edges start at the same end of the corridor, which the pairing of starts and ends
        // below relies on.
        if (Math.abs(Vector2.between(leftEdge.end, leftEdge.start).angleTo(Vector2.between(rightEdge.end, rightEdge.start))) > 0.5) {
            rightEdge = new Line(rightEdge.end, rightEdge.start);
        }

        // The long sums are divided as integers; this center is the reference point for every
        // angle below.
        Vector2 center  = new Vector2((bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom) / 2);
        Vector2 topLeft = new Vector2(bounds.left, bounds.top);
        Vector2 topRite = new Vector2(bounds.right, bounds.top);
        Vector2 botRite = new Vector2(bounds.right, bounds.bottom);
        Vector2 botLeft = new Vector2(bounds.left, bounds.bottom);

        List<VectorWithAngle> edgePoints = new ArrayList<>();
        edgePoints.add(new VectorWithAngle(topLeft, Vector2.between(center, topLeft).angle()));
        edgePoints.add(new VectorWithAngle(topRite, Vector2.between(center, topRite).angle()));
        edgePoints.add(new VectorWithAngle(botRite, Vector2.between(center, botRite).angle()));
        edgePoints.add(new VectorWithAngle(botLeft, Vector2.between(center, botLeft).angle()));

        // Bounds corners whose angle lies between the two start points, or between the two end
        // points, are added so the polygon follows the boundary where each end of the corridor
        // meets it.
        List<Vector2>     leftEdgePoints = clipEdge(leftEdge.start, rightEdge.start, center, edgePoints);
        List<Vector2>    rightEdgePoints = clipEdge(leftEdge.end, rightEdge.end, center, edgePoints);
        List<Vector2> allEdgePoints = new ArrayList<>();
        allEdgePoints.add(leftEdge.start);
        allEdgePoints.add(leftEdge.end);
        allEdgePoints.add(rightEdge.start);
        allEdgePoints.add(rightEdge.end);
        allEdgePoints.addAll(leftEdgePoints);
        allEdgePoints.addAll(rightEdgePoints);

        List<VectorWithAngle> finalEdgePoints = new ArrayList<>();
        for (Vector2 finalEdgePoint : allEdgePoints) {
            finalEdgePoints.add(new VectorWithAngle(finalEdgePoint, Vector2.between(center, finalEdgePoint).angle()));
        }

        // Sorting by angle around the bounds center turns the unordered points into one ring for
        // the polygon.
        Collections.sort(finalEdgePoints, new Comparator<VectorWithAngle>() {
            @Override
            public int compare(VectorWithAngle o1, VectorWithAngle o2) {
                return compareAngles(o1, o2);
            }
            public int compareAngles(VectorWithAngle o1, VectorWithAngle o2) {
                return Float.compare(o1.angle, o2.angle);
            }
        });

        List<PointL> edgePointsWithAngles = new ArrayList<>();
        for (VectorWithAngle vec : finalEdgePoints) {
            // Coordinates are truncated to whole pixels.
            edgePointsWithAngles.add(new PointL((long) vec.point.x, (long) vec.point.y));
        }

        return edgePointsWithAngles;
    }

    // Returns the bounds corners whose angle around the center lies between the two given points.
    private List<Vector2> clipEdge(Vector2 left, Vector2 right, Vector2 center, List<VectorWithAngle> edgePoints) {
        List<VectorWithAngle> edgePointsWithOur = new ArrayList<>();
        edgePointsWithOur.add(new VectorWithAngle(left,  Vector2.between(center, left).angle()));
        edgePointsWithOur.add(new VectorWithAngle(right, Vector2.between(center, right).angle()));
        List<Vector2> pointsInBetween = new ArrayList<>();
        for (VectorWithAngle vec_ang : edgePoints) {
            // The smaller of the two end angles goes first, the larger last.
            boolean rightAlignedAngles = edgePointsWithOur.get(0).angle > edgePointsWithOur.get(1).angle;
            float[] leftMidRite = new float[] {
                    rightAlignedAngles ? edgePointsWithOur.get(1).angle : edgePointsWithOur.get(0).angle,
                    vec_ang.angle,
                    rightAlignedAngles ? edgePointsWithOur.get(0).angle : edgePointsWithOur.get(1).angle
            };
            // A span wider than π is taken the short way round: the range becomes [larger, smaller
            // + 2π] and the corner angle is moved into 0..2π. For example, ends at −3 and 3 give
            // [3, 3.28], and a corner at −3.1 becomes 3.18, which falls inside.
            if (leftMidRite[2] - leftMidRite[0] > Math.PI) {
                float oldRite = leftMidRite[2];
                leftMidRite[2] = (float) (leftMidRite[0] + 2 * Math.PI);
                leftMidRite[1] = (float) ((leftMidRite[1] + 2 * Math.PI) % (2 * Math.PI));
                leftMidRite[0] = oldRite;
            }
            // Strict comparisons leave out a corner whose angle equals either end angle exactly.
            if (leftMidRite[0] < leftMidRite[1] && leftMidRite[1] < leftMidRite[2]) {
                pointsInBetween.add(vec_ang.point);
            }
        }
        return pointsInBetween;
    }

    /**
     * Pairs a point with its angle around the bounds center, for sorting and for range tests.
     */
    public static class VectorWithAngle {

        Vector2 point;
        float angle;

        public VectorWithAngle(Vector2 point, float angle) {
            this.point = point;
            this.angle = angle;
        }

    }

}
