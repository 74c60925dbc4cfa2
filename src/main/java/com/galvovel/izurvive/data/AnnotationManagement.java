/*
 * Sits between the map view, the Cache and RequestManager. Each change is put into the Cache,
 * saved, and then sent, in that order, while updateAnnotations rebuilds the overlay's items from
 * the whole Cache rather than from the single change. The gesture listener reads the callback
 * field at tap time, so a newer callback passed to updateAnnotations takes effect at once. The
 * managementEnabled and updatePending pair defers redraws while a drag runs.
 */
package com.galvovel.izurvive.data;

import android.app.Activity;
import android.widget.ImageView;

import com.galvovel.izurvive.map.AnnotationGestureCallback;
import com.galvovel.izurvive.map.AnnotationOverlayItem;
import com.galvovel.izurvive.map.BoundedMapView;
import com.galvovel.izurvive.map.SharpItemizedIconDraggingOverlay;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.network.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Keeps the group markers of one map view: draws the markers of the visible groups on the current
 * map, and stores every added, moved or removed marker in the Cache and sends it to the server.
 * A tap on a marker goes to the AnnotationGestureCallback; a long press drags it (done by the
 * overlay with dragView, which hands the dropped marker back to saveAnnotation).
 */
public class AnnotationManagement {
    private final BoundedMapView mapView;
    private final Activity activity;
    private final ImageView dragView;

    /**
     * It is null until the first updateAnnotations call that is not deferred, and until then
     * removeAnnotation leaves the map alone.
     */
    private SharpItemizedIconDraggingOverlay<OverlayItem> overlay;
    private AnnotationGestureCallback callback;

    /**
     * False while a marker is being dragged. Redrawing then would put the dragged marker back in
     * the overlay a second time, so an update asked for meanwhile waits for the drop.
     */
    private boolean managementEnabled = true;
    /**
     * It is set when an update is asked for during a drag, and cleared by the next redraw that
     * actually runs.
     */
    private boolean updatePending = false;

    public AnnotationManagement(BoundedMapView mapView, Activity activity, ImageView dragView) {
        this.mapView = mapView;
        this.activity = activity;
        this.dragView = dragView;
    }

    /**
     * Redraws the markers from the Cache. The overlay is made and added on the first call, so it
     * lies above the overlays the map fragment added before (taps reach it first, and taps that
     * miss a marker fall through).
     */
    public void updateAnnotations(AnnotationGestureCallback callback) {
        this.callback = callback;
        // The callback is stored even when the update is deferred, so the redraw after the drop
        // uses the latest one.
        if (!managementEnabled) {
            updatePending = true;
            return;
        }
        updatePending = false;

        if (overlay == null) {
            overlay = new SharpItemizedIconDraggingOverlay<>(activity, new ArrayList<OverlayItem>(),
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        @Override
                        public boolean onItemSingleTapUp(int index, OverlayItem item) {
                            // With no callback the tap counts as unhandled and passes on to the
                            // overlays below.
                            return AnnotationManagement.this.callback != null
                                    && AnnotationManagement.this.callback.onAnnotationDeleteRequested((AnnotationOverlayItem) item);
                        }

                        @Override
                        public boolean onItemLongPress(int index, OverlayItem item) {
                            // Long presses on markers start a drag in the overlay itself.
                            return false;
                        }
                    }, this, dragView);
            mapView.getOverlays().add(overlay);
        }

        List<OverlayItem> items = new ArrayList<>();
        for (Annotation annotation : Cache.getInstance().getAnnotations()) {
            // Hidden groups and markers of other maps are left out, so the overlay only holds
            // markers of the current map.
            if (annotation.isVisible() && MapManagement.isCurrentMapIdentifier(annotation.getMapIdentifier())) {
                items.add(new AnnotationOverlayItem(annotation));
            }
        }

        // The whole item list is replaced on every update, so a marker that left the Cache by any
        // route disappears here.
        overlay.removeAllItems(false);
        overlay.addItems(items);
        mapView.invalidate();
    }

    /**
     * Stores a new marker and posts it; the caller redraws through updateAnnotations.
     */
    public void addAnnotation(Annotation annotation) {
        Cache.getInstance().putAnnotation(annotation);
        Cache.getInstance().saveAnnotations();
        RequestManager.postAnnotation(activity, annotation);
    }

    /**
     * Takes the marker off the map, out of the Cache and off the server.
     */
    public void removeAnnotation(Annotation annotation) {
        // The Cache is changed and saved before the server is asked, and the single overlay item
        // is taken out directly instead of redrawing everything.
        Cache.getInstance().removeAnnotation(annotation);
        Cache.getInstance().saveAnnotations();
        RequestManager.deleteAnnotation(activity, annotation);

        if (overlay != null) {
            overlay.removeAnnotationItem(annotation);
            mapView.invalidate();
        }
    }

    /**
     * Stores a moved marker (equal to its old copy, which it replaces) and posts its new position.
     */
    public void saveAnnotation(Annotation annotation) {
        Cache.getInstance().replaceAnnotation(annotation);
        Cache.getInstance().saveAnnotations();
        RequestManager.postAnnotation(activity, annotation);
    }

    /**
     * True when no marker is being dragged.
     */
    public boolean isIdle() {
        return managementEnabled;
    }

    /**
     * The overlay turns management off when a drag starts and on again after the drop; an update
     * asked for during the drag runs then.
     */
    public void setManagementEnabled(boolean enabled) {
        managementEnabled = enabled;
        // Only enabling with an update waiting redraws. Disabling, or enabling with nothing
        // pending, changes the flag alone.
        if (enabled && updatePending) {
            updateAnnotations(callback);
        }
    }
}
