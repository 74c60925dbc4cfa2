package com.galvovel.izurvive.map;

/**
 * Receives the gestures on group markers that the annotation overlay does not handle itself.
 */
public interface AnnotationGestureCallback {

    /**
     * A tap on a marker. Returns true when the tap was handled.
     */
    boolean onAnnotationDeleteRequested(AnnotationOverlayItem annotation);

}
