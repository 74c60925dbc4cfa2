/*
 * Extends the osmdroid map view so it cannot zoom out past a level that fits its size, and keeps
 * the loot icon overlay scaled to the current zoom. Setting a scroll limit records the box, and
 * the next onSizeChanged combines it with the view size to compute fittingZoom. getMinZoomLevel
 * reports that value, and the view zooms in if it is currently below it. centerOnPoint scrolls to
 * a point and chooses which wrapped copy of it to target.
 */
package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import microsoft.mappoint.TileSystem;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class BoundedMapView extends MapView {

    private BoundingBox scrollLimit;
    /**
     * Stays 0 until a size change with a scroll limit in place, so until then getMinZoomLevel
     * returns 0.
     */
    protected int fittingZoom;
    private MBOfflineTilesFileArchive archive;

    /**
     * Ratio of the tile size to 256 px; e.g. 512 px tiles give 2.0.
     */
    public static double getPixelScale() {
        return TileSystem.getTileSize() / 256.0;
    }

    public BoundedMapView(Context context, MapTileProviderBase tileProvider,  MBOfflineTilesFileArchive archive) {
        super(context, tileProvider, null, null, true);

        //init icon overlay scale
        ItemizedLootIconOverlay.setIconScale(getZoomLevel());

        this.archive = archive;

        MapListener listener = new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                // Each zoom change rescales the shared loot icon overlay to the new level.
                ItemizedLootIconOverlay.setIconScale(event.getZoomLevel());
                return false;
            }
        };

        setMapListener(listener);
    }


    // Method override
    // ======================================================================

    @Override
    public void setScrollableAreaLimitDouble(BoundingBox boundingBox) {
        super.setScrollableAreaLimitDouble(boundingBox);
        // Kept for onSizeChanged and getScrollableAreaLimit; if no limit is ever set, no fitting
        // zoom is computed.
        scrollLimit = boundingBox;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);


        if (scrollLimit == null || (!isScrollableAreaLimitLatitude() && !isScrollableAreaLimitLongitude())) return;
        // This is log2 of how many tiles span each dimension; e.g. w = 1080 with 256 px tiles
        // gives log2(4.22) ≈ 2.08.
        double minZoomX = Math.log(w / (double)TileSystem.getTileSize()) / Math.log(2);
        double minZoomY = Math.log(h / (double)TileSystem.getTileSize()) / Math.log(2);

        if (isHorizontalMapRepetitionEnabled() || isVerticalMapRepetitionEnabled())
        {
            // With repetition, the ceiling of the larger value is used (3 for 2.08) so the world
            // covers the view. If the limited area is still smaller than the view at that zoom,
            // one level is added, but only while below the maximum zoom.
            fittingZoom = (int) Math.max(Math.ceil(minZoomX), Math.ceil(minZoomY));

            Point spanPx = pixelSpan(scrollLimit, fittingZoom);
            if (spanPx != null && (w > spanPx.x || h > spanPx.y) && (fittingZoom < getMaxZoomLevel()))
            {
                fittingZoom += 1;
            }
        }
        else
        {
            // Without repetition, the floor of the smaller value is used, so the whole map fits
            // inside the view.
            fittingZoom = (int)Math.min(Math.floor(minZoomX), Math.floor(minZoomY));
        }

        if (getZoomLevel() < fittingZoom)
            getController().setZoom(fittingZoom);
    }

    @Override
    public double getMinZoomLevel() {
        return fittingZoom;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        archive.close();
    }


    // Custom Method
    // ================================================================

    public Point pixelSpan(BoundingBox boundingBox, int atZoom) {
        // The result is the box's pixel width and height at the given zoom, or null for a null
        // box. abs keeps both sizes positive.
        if (boundingBox != null) {
            Point topLeft =  TileSystem.LatLongToPixelXY(boundingBox.getLatNorth(), boundingBox.getLonWest(), atZoom, null);
            Point bottomRight = TileSystem.LatLongToPixelXY(boundingBox.getLatSouth(), boundingBox.getLonEast(), atZoom, null);
            return new Point(Math.abs(bottomRight.x - topLeft.x), Math.abs(bottomRight.y - topLeft.y));
        }
        return null;
    }

    public void centerOnPoint(IGeoPoint geoPoint) {

        Projection pj = getProjection();

        Point targetPixel = new Point();
        pj.toPixels(geoPoint, targetPixel);

        Rect viewportPixelRect = pj.getIntrinsicScreenRect();

        Point centerPixelOnViewport = new Point(viewportPixelRect.centerX(), viewportPixelRect.centerY());

        Point center = new Point(getWidth() / 2, getHeight() / 2);

        IGeoPoint centerGeoPoint = pj.fromPixels(center.x, center.y);

        // pixel size of the whole map at the current zoom, used to shift across the wrap-around
        int mapSize = TileSystem.MapSize(getZoomLevel());

        Point centerPixel = new Point();

        int targetX;
        int targetY;

        // If the view centre lies east of the target but the target's pixel is right of the
        // viewport centre, that pixel belongs to another world copy, so it is shifted by a full
        // map width; the mirror case shifts the other way.
        if (centerGeoPoint.getLongitude() > geoPoint.getLongitude() && centerPixelOnViewport.x < targetPixel.x) {
            targetX = targetPixel.x - mapSize;

        } else if (centerGeoPoint.getLongitude() < geoPoint.getLongitude() && centerPixelOnViewport.x > targetPixel.x) {
            targetX = targetPixel.x + mapSize;

        }else{
            targetX = targetPixel.x;
        }

        // Latitude grows northwards while pixel y grows downwards, so a target south of the centre
        // should have a larger y; when it does not, y is moved by one map height.
        if (centerGeoPoint.getLatitudeE6() > geoPoint.getLatitudeE6() && centerPixelOnViewport.y > targetPixel.y) {
            targetY = targetPixel.y + mapSize;

        } else if (centerGeoPoint.getLatitudeE6() < geoPoint.getLatitudeE6() && centerPixelOnViewport.y < targetPixel.y) {
            targetY = targetPixel.y - mapSize;

        }else{

            targetY = targetPixel.y;
        }

        centerPixel.x = targetX;
        centerPixel.y = targetY;

        // The view animates only with osmdroid's MapController; any other controller makes it jump
        // via scrollTo.
        if(getController() instanceof MapController){
            ((MapController)getController()).animateTo(centerPixel.x, centerPixel.y);
        }else{
            scrollTo(centerPixel.x, centerPixel.y);
        }
    }

    public BoundingBox getScrollableAreaLimit(){
        return scrollLimit;
    }

}
