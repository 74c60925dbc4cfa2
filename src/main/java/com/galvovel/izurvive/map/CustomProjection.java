/*
 * Converts between screen pixels and osmdroid projected coordinates through a Projection, so path
 * points can be stored once and culled or redrawn at any zoom. toScreenBounds maps a pixel
 * rectangle's corners into projected space for the visibility test in the path overlay.
 */
package com.galvovel.izurvive.map;

import android.graphics.Point;
import android.graphics.Rect;

import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.Projection;

public class CustomProjection {
	public static RectL toScreenBounds(Rect rect, Projection projection) {
		PointL topLeftProj = toProjectedPoint(new Point(rect.left, rect.top), projection);
		PointL bottomRightProj = toProjectedPoint(new Point(rect.right, rect.bottom), projection);
		return new RectL(topLeftProj.x, topLeftProj.y, bottomRightProj.x, bottomRightProj.y);
	}

	public static PointL toProjectedPoint(Point pixelsPoint, Projection projection) {
		// The Mercator pixel at the current zoom is multiplied by the power difference to reach
		// projected-coordinate scale.
		double projectedPowerDifference = projection.getProjectedPowerDifference();
		long x = (long) (projectedPowerDifference * projection.getMercatorXFromPixel(pixelsPoint.x));
		long y = (long) (projectedPowerDifference * projection.getMercatorYFromPixel(pixelsPoint.y));
		return new PointL(x, y);
	}

	public static PointL toPixelPoint(PointL projected, PointL reuse, Projection projection) {
		return projection.getLongPixelsFromProjected(
				projected,
				projection.getProjectedPowerDifference(),
				false,
				reuse);
	}
}
