/*
 * Adds no behaviour of its own: the constructor passes the context, the item list and the gesture
 * listener straight to ItemizedIconOverlay, which draws the items and routes taps and long presses
 * on them to that listener.
 */
package com.galvovel.izurvive.map;

import android.content.Context;

import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Icon overlay for plain OverlayItems. Items bring their own marker drawables, which osmdroid draws
 * at their intrinsic size with the hotspot on the item's position, so they stay pixel-sharp; the
 * default marker only serves items without one.
 */
public class SharpItemizedIconOverlay extends ItemizedIconOverlay<OverlayItem> {

    public SharpItemizedIconOverlay(Context context, List<OverlayItem> items,
                                    OnItemGestureListener<OverlayItem> onItemGestureListener) {
        super(context, items, onItemGestureListener);
    }
}
