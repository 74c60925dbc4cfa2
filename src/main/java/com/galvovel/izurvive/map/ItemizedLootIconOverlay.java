/*
 * Draws every item with the default marker centred on its screen position, scaled by one static
 * iconScale that all instances share. setIconScale changes that scale through computeScale. Other
 * item behaviour comes from ItemizedIconOverlay.
 */
package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedLootIconOverlay extends ItemizedIconOverlay<OverlayItem>
{
	public Rect iconBounds;
	private static double iconScale = 1.0;

	public ItemizedLootIconOverlay(Context pContext, List<OverlayItem> aList, Drawable aDefaultMarker) {
		super(aList, aDefaultMarker, null, pContext);

		// Centres the bounds on the origin, e.g. a 32×32 marker gives (-16, -16, 16, 16).
		iconBounds = new Rect();
		int width = aDefaultMarker.getIntrinsicWidth();
		int height = aDefaultMarker.getIntrinsicHeight();
		iconBounds.set(0, 0, width, height);
		iconBounds.offset(-width/2, -height/2);
	}

	@Override
	protected boolean onDrawItem(Canvas canvas, OverlayItem item, Point curScreenCoords, MapView mapView) {
		if (mDefaultMarker == null || iconBounds == null) {
			return false;
		}
		
		// Scales the centred bounds and then moves them to the item's screen point, so the icon
		// grows around its centre.
		mDefaultMarker.setBounds(
				(int) (iconBounds.left*iconScale) + curScreenCoords.x,
				(int) (iconBounds.top*iconScale) + curScreenCoords.y,
				(int) (iconBounds.right*iconScale) + curScreenCoords.x,
				(int) (iconBounds.bottom*iconScale) + curScreenCoords.y);
		
		mDefaultMarker.draw(canvas);

		return true;
	}

	public static double computeScale(double scalePercentage) {
		// Linear in the percentage; for example, 50 gives 0.1 + 7.5 = 7.6.
		return 0.1 + (15 * scalePercentage)/100; // 0.1 to 15.1
	}

	public static void setIconScale(double scalePercentage) {
		iconScale = computeScale(scalePercentage);
	}
}
