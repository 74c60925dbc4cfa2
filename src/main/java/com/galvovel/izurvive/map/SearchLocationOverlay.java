/*
 * Draws a red cross with a white outline, turned 45 degrees into an X, centered on one geo
 * location; nothing is drawn until setLocation supplies a point. The icon bitmap is built once per
 * overlay when it is constructed, sized by screen density. Its position is projected to screen
 * pixels again on every draw.
 */
package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.galvovel.izurvive.activity.App;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class SearchLocationOverlay extends Overlay {

    /**
     * Sizes are density-scaled pixels; for example, 30 at density 2 gives 60 px. They are read
     * when the class loads, so App.density must already be set by then.
     */
    private static final int iconSize = (int) (30f * App.density);
    private static final int strokeWidth =  (int) (2f * App.density);
    /**
     * Reused by every draw, so no point is allocated per frame.
     */
    private final Point screenPoint = new Point();
    private Bitmap icon = createIcon();
    protected GeoPoint location;

    public SearchLocationOverlay(Context context) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Skips the shadow pass and projects the location on each draw, so the marker follows
        // panning and zooming.
        if (!shadow && location != null) {
            mapView.getProjection().toPixels(this.location, screenPoint);
            // Subtracting half the bitmap size centers the icon on the point.
            canvas.drawBitmap(icon, screenPoint.x - icon.getWidth() / 2f, screenPoint.y - icon.getHeight() / 2f, null);
        }
    }

    public void setLocation(GeoPoint geoPoint) {
        this.location = geoPoint;
    }

    private Bitmap createIcon() {
        float size = iconSize;
        // Each arm is a quarter of the size wide; for example, a 60 px icon has 15 px wide arms.
        float width = size / 4f;
        Bitmap result = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Rotating around the bitmap center turns the plus shape into an X.
        canvas.rotate(45, size / 2f, size / 2f);
        Path path = new Path();
        // Traces the twelve-corner plus outline around the origin; offset then moves it by half
        // the size to the bitmap center.
        path.moveTo(-size / 2f, -width / 2f);
        path.lineTo(-width / 2f, -width / 2f);
        path.lineTo(-width / 2f, -size / 2f);
        path.lineTo(width / 2f, -size / 2f);
        path.lineTo(width / 2f, -width / 2f);
        path.lineTo(size / 2f, -width / 2f);
        path.lineTo(size / 2f, width / 2f);
        path.lineTo(width / 2f, width / 2f);
        path.lineTo(width / 2f, size / 2f);
        path.lineTo(-width / 2f, size / 2f);
        path.lineTo(-width / 2f, width / 2f);
        path.lineTo(-size / 2f, width / 2f);
        path.lineTo(-size / 2f, -width / 2f);
        path.close();
        path.offset(size / 2f, size / 2f);
        final Paint paintFill = new Paint();
        paintFill.setColor(Color.RED);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setAntiAlias(true);
        paintFill.setDither(true);
        canvas.drawPath(path, paintFill);
        final Paint paintStroke = new Paint();
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeWidth(strokeWidth);
        paintStroke.setAntiAlias(true);
        paintStroke.setDither(true);
        // The stroke is drawn after the fill, so the white outline sits on top of the red.
        canvas.drawPath(path, paintStroke);
        return result;
    }

}
