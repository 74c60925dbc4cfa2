/*
 * Replaces Robolectric's ZoomButtonsController shadow with one whose constructor and zoom setters
 * do nothing at all. Classes that build and configure zoom buttons, such as osmdroid's MapView,
 * can then be created in tests without touching zoom controls that were never built.
 */
package com.galvovel.izurvive;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow builds no zoom buttons but leaves their setters real, so osmdroid's MapView constructor
 * (setBuiltInZoomControls) hits a null ZoomControls. This one also makes the setters no-ops. Registered for all
 * tests in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {

    @Implementation
    protected void __constructor__(View ownerView) {
    }

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
