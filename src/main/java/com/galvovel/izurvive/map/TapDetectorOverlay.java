package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Allows to interact with the map on single tap (click) and long press.
 */
public class TapDetectorOverlay extends Overlay {
    private TapDetectorReceiver receiver;
    /**
     * Set by the first finger and cleared by a second one. ACTION_UP leaves it set because
     * onSingleTapConfirmed arrives after the finger lifts.
     */
    boolean touchDown = false;

    public TapDetectorOverlay(Context ctx, TapDetectorReceiver tapReceiver) {
        super(ctx);
        receiver = tapReceiver;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent mEvent, MapView mapView) {
        // ignore taps that belong to a multi-finger gesture
        if (touchDown) {
            // Converts the tap's screen pixels to a map coordinate. The receiver's result decides
            // whether the tap is consumed.
            Projection p = mapView.getProjection();
            int x = (int) mEvent.getX();
            int y = (int) mEvent.getY();
            GeoPoint coordinate = (GeoPoint) p.fromPixels(x,y);
            return receiver.onMapTapped(coordinate);
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent mEvent, MapView mapView) {
        // Same as a tap: a one-finger long press hands its map coordinate to the receiver.
        if (touchDown) {
            GeoPoint coordinate = (GeoPoint) mapView.getProjection().fromPixels((int) mEvent.getX(), (int) mEvent.getY());
            return receiver.onMapLongPressed(coordinate);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // First Finger
                touchDown = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_DOWN:
            case MotionEvent.ACTION_POINTER_2_UP:
                touchDown = false;
                break;
        }
        // Events are always passed on; this overlay only observes them.
        return super.onTouchEvent(event, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // just to override it
    }
}
