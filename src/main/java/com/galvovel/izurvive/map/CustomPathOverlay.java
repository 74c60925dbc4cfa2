/*
 * Draws an editable route on an osmdroid map and lets the user drag its points. addPoint clamps
 * and projects each point, then draw turns the stored projected coordinates into screen pixels
 * every frame. draw paints the arrowed line into an offscreen bitmap, then the markers, then one
 * label pair per segment showing distance, bearing and travel time. Three animators (line reveal,
 * marker pop-in, drag pulse) all use this class as their update listener, and draw reads their
 * current values. A long press on a marker selects it, later MOVE events reposition it, UP or
 * CANCEL drops it, and each change reports the new total through updateTotalDistance.
 */
package com.galvovel.izurvive.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class CustomPathOverlay extends Overlay implements ValueAnimator.AnimatorUpdateListener {
	/**
	 * Pixel sizes are scaled by App.density once, at class load; iconSize is both the marker
	 * bitmap side and the hit margin in isPointHit.
	 */
	private static final int iconSize = (int) (20 * App.density);
	private static final int iconStrokeWidth = (int) (2 * App.density);
	private static final float labelTextSize = 13 * App.density;
	private static final float labelOffset = 10 * App.density;
	private static final float arrowWidth = 9 * App.density;
	private static final float dashAdvance = 10 * App.density;
	private static final float dashLength = 4 * App.density;
	private static final float pulseStrokeWidth = 5 * App.density;
	private static final float pulseMaxRadius = 50 * App.density;

	/**
	 * Used by formatTime as divisors of the label distance; a value of zero or less drops that
	 * part of the time label.
	 */
	private double walkSpeed;
	private double vehicleSpeed;

	private OnDistanceChangeListener distanceListener;
	/**
	 * Label distance is segment distance / pixelScale / pixelToMeterRatio; pixelScale is also
	 * passed to the distance listener.
	 */
	private double pixelScale = 1.0;
	private double pixelToMeterRatio = 1.0;

	private MapView mapView;
	private NumberFormat numberFormat;
	private List<PathPoint> points;
	private final Path linePath = new Path();
	private Paint linePaint;
	private PathEffect arrowEffect;
	private Paint labelOutlinePaint;
	private Paint labelPaint;
	private boolean lightTheme = true;

	private ValueAnimator dashAnimator;
	/**
	 * The first entry is the visible length and the second is a gap large enough to hide the rest,
	 * so the DashPathEffect shows only the leading dashIntervals[0] pixels of the path.
	 */
	private float[] dashIntervals = new float[] { 0f, Float.MAX_VALUE };
	/**
	 * Length of the path before the newest segment starts, so the reveal animation only sweeps the
	 * last segment.
	 */
	private float prefixLength;
	private Bitmap pathBitmap;
	private Canvas pathCanvas;

	private Bitmap markerBitmap;
	private ValueAnimator markerAnimator;

	private Paint pulsePaint;
	/**
	 * Set by onLongPress and cleared on UP/CANCEL or clearPath; while set, draw shows the pulse
	 * around it.
	 */
	private PathPoint draggedPoint;
	private ValueAnimator pulseAnimator;

	public CustomPathOverlay(Context context, MapView mapView, double pixelScale, double pixelToMeterRatio, double walkSpeed, double vehicleSpeed, boolean lightTheme) {
		super(context);
		
		this.mapView = mapView;
		this.pixelScale = pixelScale;
		this.pixelToMeterRatio = pixelToMeterRatio;
		this.walkSpeed = walkSpeed;
		this.vehicleSpeed = vehicleSpeed;
		this.lightTheme = lightTheme;

		this.numberFormat = NumberFormat.getInstance();
		this.points = new ArrayList<>();
		
		linePaint = new Paint();
		linePaint.setColor(getLineColor());
		// Stamps an arrow shape arrowWidth long and arrowWidth/2 wide every dashAdvance pixels,
		// rotated to follow the path direction.
		arrowEffect = new PathDashPathEffect(createArrowPath(arrowWidth, arrowWidth/2), dashAdvance, 0f, PathDashPathEffect.Style.ROTATE);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(0);
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		labelOutlinePaint = new Paint();
		labelOutlinePaint.setTextSize(labelTextSize);
		labelOutlinePaint.setTextAlign(Paint.Align.CENTER);
		labelOutlinePaint.setColor(getLabelOutlineColor());
		labelOutlinePaint.setAntiAlias(true);
		labelOutlinePaint.setDither(true);
		labelPaint = new Paint();
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(getLabelTextColor());
		labelPaint.setAntiAlias(true);
		labelPaint.setDither(true);

		pulsePaint = new Paint();
		pulsePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		DashPathEffect dashPathEffect = new DashPathEffect(new float[]{dashLength,dashLength}, 0);
		pulsePaint.setStrokeWidth(pulseStrokeWidth);
		pulsePaint.setStyle(Paint.Style.STROKE);
		pulsePaint.setPathEffect(dashPathEffect);
		pulsePaint.setColor(getPulseColor());

		// Animated fraction 0..1 of the newest segment that is revealed; see the dashIntervals
		// calculation in draw.
		dashAnimator = ValueAnimator.ofFloat(0f, 1f);
		dashAnimator.setDuration(200);
		dashAnimator.addUpdateListener(this);

		markerAnimator = ValueAnimator.ofFloat(0f, 1f);
		markerAnimator.setDuration(200);
		// The overshoot briefly pushes the value above 1, so the new marker grows past full size
		// before settling.
		markerAnimator.setInterpolator(new OvershootInterpolator(3));
		markerAnimator.addUpdateListener(this);

		// Ring radius goes from half the icon size out to pulseMaxRadius over one second.
		pulseAnimator = ValueAnimator.ofFloat(iconSize/2, pulseMaxRadius);
		pulseAnimator.setDuration(1000);
		pulseAnimator.setInterpolator(new DecelerateInterpolator());
		pulseAnimator.addUpdateListener(this);
	}

	private int getLineColor() { return lightTheme ? Color.WHITE : Color.BLACK; }

	private int getMarkerFillColor() { return lightTheme ? Color.BLACK : Color.WHITE; }

	private int getLabelTextColor() { return lightTheme ? Color.WHITE : Color.BLACK; }

	private int getLabelOutlineColor() { return lightTheme ? Color.BLACK : Color.WHITE; }

	private int getPulseColor() { return lightTheme ? Color.LTGRAY : Color.GRAY; }

	/**
	 * Animators are not stopped here; a running one keeps invalidating, but draw returns early
	 * with no points.
	 */
	public void clearPath() {
		points.clear();
		linePath.rewind();
		draggedPoint = null;
		mapView.invalidate();
	}

	public void addPoint(IGeoPoint point) {
		addPointAt(mapView, point.getLatitudeE6(), point.getLongitudeE6());
	}
	
	/**
	 * Clamps to valid microdegrees, e.g. latE6 95000000 becomes 90000000. Projected pixels are
	 * computed once here and stored, so later pans and zooms only need the cheap
	 * projected-to-screen conversion in draw.
	 */
	private void addPointAt(MapView mapView, int latE6, int lngE6) {
		latE6 = Math.max(Math.min(latE6, 90 * 1000000), -90 * 1000000);
		lngE6 = Math.max(Math.min(lngE6, 180 * 1000000), -180 * 1000000);
		PathPoint point = new PathPoint(new GeoPoint(latE6, lngE6));
		PointL proj = new PointL();
		mapView.getProjection().toProjectedPixels(latE6, lngE6, proj);
		point.setProjectedPoint(proj);
		points.add(point);

		// A single point has no segment, so the listener is not called for it.
		if (points.size() >= 2) {
			updateTotalDistance();
		}

		markerAnimator.start();
		dashAnimator.start();
		mapView.invalidate();
	}

	/**
	 * Sums straight distances between consecutive points and reports the raw total together with
	 * pixelScale. Nothing is reported without a listener.
	 */
	public void updateTotalDistance() {
		double totalDistance = 0;
		for (int i = 1; i < points.size(); i++) {
			PathPoint p1 = points.get(i);
			PathPoint p2 = points.get(i - 1);
			double segmentDistance = p1.distanceTo(p2);
			totalDistance += segmentDistance;
		}
		if (distanceListener != null) {
			distanceListener.onDistanceChanged(this, totalDistance, pixelScale);
		}
	}

	/**
	 * Scratch fields overwritten by the loops in draw; they hold no meaning between calls.
	 */
	private PathPoint tmpPathPoint1;
	private PathPoint tmpPathPoint2;
	private final RectL tmpImgRect = new RectL();

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}

		// Keeps a local reference so the loops below all read the same list.
		final List<PathPoint> pointsLocal = points;
		final int pathPointCount = pointsLocal.size();
		if (pathPointCount == 0) {
			return;
		}

		// Reset the Path
		linePath.rewind();

		final Projection proj = mapView.getProjection();

		// Build the screen bounds plus a margin for each pathPoint bitmap
		final Rect screenRect = proj.getScreenRect();
		
		// A negative inset grows the rectangle by half an icon on each side, so segments whose
		// markers hang onto the screen still count as visible.
		screenRect.inset(-(iconSize / 2), -(iconSize / 2));
		final RectL screenBounds = CustomProjection.toScreenBounds(screenRect, proj);

		// With one point the segment loop does not run, so its pixel position must be set here for
		// the marker to draw.
		if (pathPointCount == 1) {
			PathPoint point = pointsLocal.get(0);
			point.setPixelPoint(CustomProjection.toPixelPoint(point.getProjectedPoint(), null, proj));
		}

		prefixLength = 0f;
		for (int i1 = 1; i1 < pathPointCount; i1++) {
			tmpPathPoint1 = pointsLocal.get(i1 - 1);
			tmpPathPoint2 = pointsLocal.get(i1);

			// Bounding box of the segment in projected coordinates, which is the same space as
			// screenBounds.
			tmpImgRect.set(tmpPathPoint1.getProjectedPoint().x, tmpPathPoint1.getProjectedPoint().y, tmpPathPoint1.getProjectedPoint().x, tmpPathPoint1.getProjectedPoint().y);
			tmpImgRect.union(tmpPathPoint2.getProjectedPoint().x, tmpPathPoint2.getProjectedPoint().y);

			// important optimization bit: if neither this node nor the previous
			// one are in the (expanded) screen box, skip it!
			if (!dashAnimator.isRunning() && !RectL.intersects(screenBounds, tmpImgRect)) {
				if (i1 == 1) {
					pointsLocal.get(i1 - 1).setPixelPoint(null);
				}
				pointsLocal.get(i1).setPixelPoint(null);
			} else {
				// Starts a new contour when the previous segment was skipped (its pixel point is
				// null) or at the first segment, so culled gaps are not bridged by a line.
				if (tmpPathPoint1.getPixelPoint() == null || i1 == 1) {
					tmpPathPoint1.setPixelPoint(CustomProjection.toPixelPoint(tmpPathPoint1.getProjectedPoint(), null, proj));
					linePath.moveTo(tmpPathPoint1.getPixelPoint().x, tmpPathPoint1.getPixelPoint().y);
					// When the last segment begins a new contour, the path so far holds only
					// earlier contours, so its length is the prefix. With two points this gives 0.
					if (dashAnimator.isRunning() && i1 == pathPointCount - 1) {
						prefixLength = measurePathLength(linePath);
					}
				}

				tmpPathPoint2.setPixelPoint(CustomProjection.toPixelPoint(tmpPathPoint2.getProjectedPoint(), null, proj));

				linePath.lineTo(tmpPathPoint2.getPixelPoint().x, tmpPathPoint2.getPixelPoint().y);
				// After adding the segment that ends at the second-to-last point, the path length
				// is the prefix. For 3 points, i1 = 1 gives prefix = |P0P1|, and i1 = 2 then adds
				// P1P2.
				if (dashAnimator.isRunning() && i1 == pathPointCount - 2) {
					prefixLength = measurePathLength(linePath);
				}
			}
		}

		// Created once from the map's screen size on the first draw and reused on later frames.
		if (pathBitmap == null) {
			pathBitmap = Bitmap.createBitmap(mapView.getScreenRect(null).width(), mapView.getScreenRect(null).height(), Bitmap.Config.ARGB_8888);
			pathCanvas = new Canvas(pathBitmap);
		}

		if (dashAnimator.isRunning()) {
			float pathLength = measurePathLength(linePath);
			// Example: prefix 120 px, full path 200 px, animated value 0.5 gives 120 + 80 × 0.5 =
			// 160 px visible.
			dashIntervals[0] = prefixLength + ((pathLength - prefixLength) * (float) dashAnimator.getAnimatedValue());
			// ComposePathEffect applies the dash first and then stamps arrows, so arrows appear
			// only along the revealed part.
			PathEffect effect = new ComposePathEffect(arrowEffect, new DashPathEffect(dashIntervals, 0));
			linePaint.setPathEffect(effect);
		} else {
			linePaint.setPathEffect(arrowEffect);
		}
		// The bitmap is cleared each frame. The path is shifted by the screen rect's top-left into
		// bitmap space, and drawing the bitmap at that same corner undoes the shift.
		pathCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		pathCanvas.save();
		pathCanvas.translate(-mapView.getScreenRect(null).left, -mapView.getScreenRect(null).top);
		pathCanvas.drawPath(linePath, linePaint);
		pathCanvas.restore();
		canvas.drawBitmap(pathBitmap, mapView.getScreenRect(null).left, mapView.getScreenRect(null).top, new Paint());

		if (markerBitmap == null) {
			markerBitmap = createMarkerBitmap();
		}

		// Draws four dashed rings at 1, 1.15, 1.3 and 1.45 times the radius with fading alpha;
		// radius 40 gives 40, 46, 52 and 58.
		if (pulseAnimator.isRunning() && draggedPoint != null && draggedPoint.getPixelPoint() != null) {
			Float radius = (Float) pulseAnimator.getAnimatedValue();
			pulsePaint.setAlpha(240);
			canvas.drawCircle(draggedPoint.getPixelPoint().x, draggedPoint.getPixelPoint().y, Math.round(radius), pulsePaint);
			pulsePaint.setAlpha(170);
			canvas.drawCircle(draggedPoint.getPixelPoint().x, draggedPoint.getPixelPoint().y, Math.round(radius * 1.15), pulsePaint);
			pulsePaint.setAlpha(100);
			canvas.drawCircle(draggedPoint.getPixelPoint().x, draggedPoint.getPixelPoint().y, Math.round(radius * 1.3), pulsePaint);
			pulsePaint.setAlpha(30);
			canvas.drawCircle(draggedPoint.getPixelPoint().x, draggedPoint.getPixelPoint().y, Math.round(radius * 1.45), pulsePaint);
		}
		
		// Only points with a pixel position from this frame get a marker. Only the newest marker
		// is scaled while markerAnimator runs.
		for (int i = 0; i < pathPointCount; i++) {
			PathPoint pathPoint = pointsLocal.get(i);
			if (pathPoint.getPixelPoint() != null) {
				if (markerAnimator.isRunning() && i == pathPointCount - 1) {
					float bw = markerBitmap.getWidth();
					// Clamped to at least 1 because Bitmap.createScaledBitmap rejects a width or
					// height of zero; the animation starts at 0.
					int newBw = Math.max((int) (bw * (float) markerAnimator.getAnimatedValue()), 1);
					float bh = markerBitmap.getHeight();
					int newBh = Math.max((int) (bh * (float) markerAnimator.getAnimatedValue()), 1);
					canvas.drawBitmap(Bitmap.createScaledBitmap(markerBitmap, newBw, newBh, false),
							pathPoint.getPixelPoint().x - newBw / 2f,
							pathPoint.getPixelPoint().y - newBh / 2f,
							null);
				} else {
					canvas.drawBitmap(markerBitmap,
							pathPoint.getPixelPoint().x - markerBitmap.getWidth() / 2f,
							pathPoint.getPixelPoint().y - markerBitmap.getHeight() / 2f,
							null);
				}
			}
		}

		// Draw the distances in second loop so they are always on top of the path
		// Draw the distances
		for (int i = 1; i < points.size(); i++) {
			tmpPathPoint1 = points.get(i - 1);
			tmpPathPoint2 = points.get(i);

			// A label needs both ends visible, so segments culled above get no text.
			if (tmpPathPoint1.getPixelPoint() == null || tmpPathPoint2.getPixelPoint() == null) {
				continue;
			}

			PointF midpoint = new PointF((tmpPathPoint1.getPixelPoint().x + tmpPathPoint2.getPixelPoint().x) / 2, (tmpPathPoint1.getPixelPoint().y + tmpPathPoint2.getPixelPoint().y) / 2);
			// Half of the first point minus the second; its sign picks the bearing's half-plane
			// below.
			PointF difference = new PointF((tmpPathPoint1.getPixelPoint().x - tmpPathPoint2.getPixelPoint().x) / 2, (tmpPathPoint1.getPixelPoint().y - tmpPathPoint2.getPixelPoint().y) / 2);

			// Converts the stored segment distance to the metres shown in the label.
			double distance = tmpPathPoint2.getSegmentDistance() / pixelScale / pixelToMeterRatio;
			// atan alone gives ±90°, so 180 is added when the segment heads left or straight up,
			// and 90 makes screen-up 0. Going straight up gives 90+90+180 = 360, which becomes 0.
			// Right gives 90, down gives 180, and left gives 270.
			double degrees = 90 + Math.toDegrees(Math.atan((double) difference.y / difference.x)) + (difference.x >= 0 ? 180 : 0);
			degrees = degrees % 360;
			
			canvas.save();
			// Rotates around the midpoint by the segment's atan angle, which stays within ±90°, so
			// text follows the line without turning upside down.
			canvas.rotate((float) Math.toDegrees(Math.atan((double) difference.y / difference.x)), midpoint.x, midpoint.y);
			// The distance and bearing sit labelOffset above the line in the rotated frame, and
			// the travel times sit the same amount below it.
			drawLabel(canvas, numberFormat.format(Math.round(distance)) + "m  " + (int)degrees + "\u00b0", midpoint.x, midpoint.y - labelOffset);

			String timeLabel = formatDistanceLabel(distance);
			if (timeLabel != null) {
				drawLabel(canvas, timeLabel, midpoint.x, midpoint.y + labelOffset);
			}
			canvas.restore();
		}
	}

	/**
	 * Draws the text four times in the outline paint, moved one pixel diagonally each way, then
	 * once on top. hh moves the baseline so the text is centred vertically on y.
	 */
	private void drawLabel(Canvas canvas, String label, float x, float y) {
		float hh = -(labelPaint.descent() + labelPaint.ascent()) / 2;
		int outlineSize = 1;
		for (int i = 1; i <= outlineSize; i++) {
			canvas.drawText(label, x - i, y + hh - i, labelOutlinePaint);
			canvas.drawText(label, x - i, y + hh + i, labelOutlinePaint);
			canvas.drawText(label, x + i, y + hh - i, labelOutlinePaint);
			canvas.drawText(label, x + i, y + hh + i, labelOutlinePaint);
		}
		canvas.drawText(label, x, y + hh, labelPaint);
	}

	/**
	 * Arrow pointing along +x from a tail at x = 0 to a tip at x = length. The tail has a notch
	 * width/4 deep and the head is bevelled by width/4.
	 */
	private Path createArrowPath(float length, float width) {
		Path path = new Path();
		path.moveTo(0, -width / 2);
		path.lineTo(length - width/4, -width / 2);
		path.lineTo(length, 0);
		path.lineTo(length - width/4, width / 2);
		path.lineTo(0, width / 2);
		path.lineTo(0 + width/4, 0);
		path.close();

		return path;
	}

	/**
	 * Draws a plus-shaped cross, with arms w/4 thick, around the origin and moves it into the
	 * bitmap. The 45° canvas rotation turns it into an X. It is filled with the marker colour and
	 * outlined in the line colour.
	 */
	private Bitmap createMarkerBitmap() {
		float w = iconSize;
		float b = w / 4;
		Bitmap bitmap = Bitmap.createBitmap((int) w, (int) w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.rotate(45, w / 2, w / 2);

		Path path = new Path();
		path.moveTo(-w / 2, -b / 2);
		path.lineTo(-b / 2, -b / 2);
		path.lineTo(-b / 2, -w / 2);
		path.lineTo(b / 2, -w / 2);
		path.lineTo(b / 2, -b / 2);
		path.lineTo(w / 2, -b / 2);
		path.lineTo(w / 2, b / 2);
		path.lineTo(b / 2, b / 2);
		path.lineTo(b / 2, w / 2);
		path.lineTo(-b / 2, w / 2);
		path.lineTo(-b / 2, b / 2);
		path.lineTo(-w / 2, b / 2);
		path.lineTo(-w / 2, -b / 2);
		path.close();
		
		path.offset(w / 2, w / 2);
		
		Paint fillPaint = new Paint();
		fillPaint.setColor(getMarkerFillColor());
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		canvas.drawPath(path, fillPaint);

		Paint strokePaint = new Paint();
		strokePaint.setColor(getLineColor());
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(iconStrokeWidth);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		canvas.drawPath(path, strokePaint);

		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int action = event.getAction();
		Projection proj = mapView.getProjection();
		Point position = new Point((int) event.getX(), (int) event.getY());

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Check if the user touched on a point
			pressOnPoint = findPointAt(position) != null;
			break;
		case MotionEvent.ACTION_MOVE:
			// If a point is selected, move it
			if (draggedPoint != null) {
				PointL projected = CustomProjection.toProjectedPoint(position, proj);
				draggedPoint.setProjectedPoint(projected);
				updateTotalDistance();
				mapView.invalidate();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Drop the selected point at its final position and deselect it; a cancelled drag
			// ends the same way
			if (draggedPoint != null) {
				PointL projected = CustomProjection.toProjectedPoint(position, proj);
				draggedPoint.setProjectedPoint(projected);
				draggedPoint.setGeoPoint(proj.fromPixels(position.x, position.y));
				updateTotalDistance();
				mapView.invalidate();
				draggedPoint = null;
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Set on DOWN when the touch lands on a marker; cleared by the first scroll or a long press,
	 * so the tip shows at most once per press.
	 */
	private boolean pressOnPoint;

	@Override
	public boolean onScroll(MotionEvent msEvent1, MotionEvent msEvent2, float distanceX, float distanceY, MapView mapView) {
		// Starting a scroll on a marker shows a hint instead of dragging; returning false lets the
		// map scroll as usual.
		if (pressOnPoint) {
			pressOnPoint = false;
			Toast.makeText(App.getContext(), R.string.message_path_tip_long_press, Toast.LENGTH_SHORT).show();
		}
		
		return false;
	}

	@Override
	public boolean onLongPress(MotionEvent event, MapView mapView) {
		// Check if the user touched on a point
		Point position = new Point((int) event.getX(), (int) event.getY());
		// Cleared so a later scroll in the same gesture shows no hint. On a hit, the pulse starts
		// and returning true consumes the long press.
		pressOnPoint = false;
		PathPoint point = findPointAt(position);
		if (point != null) {
			draggedPoint = point;
			pulseAnimator.start();
			return true;
		}

		return false;
	}

	/**
	 * Checks points in list order, so the earliest-added point wins when markers overlap.
	 */
	private PathPoint findPointAt(Point position) {
		for (PathPoint pp : points) {
			if (isPointHit(pp, position)) {
				return pp;
			}
		}
		return null;
	}

	/**
	 * The hit area is a square of side 2 × iconSize centred on the marker. Rect.contains excludes
	 * the right and bottom edges. Points culled in draw have no pixel position and never hit.
	 */
	private boolean isPointHit(PathPoint pp, Point position) {
		if (pp.getPixelPoint() != null) {
			Rect rect = new Rect(
					(int) pp.getPixelPoint().x, (int) pp.getPixelPoint().y,
					(int) pp.getPixelPoint().x, (int) pp.getPixelPoint().y);
			rect.inset(-iconSize, -iconSize);
			return rect.contains(position.x, position.y);
		}
		return false;
	}
	
	/**
	 * Culled segments split linePath into several contours, and PathMeasure.getLength covers only
	 * the current one, so all contours are summed.
	 */
	private float measurePathLength(Path path) {
	    float result = 0;
	    PathMeasure pm = new PathMeasure(path, false);

	    // Sum the lengths of all contours
	    do {
	        result += pm.getLength();
	    } while (pm.nextContour());
	    return result;
	}

	/**
	 * Joins the walking and vehicle times with " | ", or returns null when both speeds are zero or
	 * less.
	 */
	public String formatDistanceLabel(double distance) {
		String wr = formatTime(distance, walkSpeed);
		String vr = formatTime(distance, vehicleSpeed);
		String s = "";
		if (wr != null) {
			s += wr;
		}
		if (vr != null) {
			if (s.length() > 0) {
				s += " | ";
			}
			s += vr;
		}
		if (s.length() == 0) {
			return null;
		}
		return s;
	}

	public String formatTime(double distance, double speed) {
		String timeLabel;
		if (speed <= 0) {
			timeLabel = null;
		} else {
			// The quotient is treated as seconds. (2r+1)/2 in integer division equals r, so the
			// minutes are the remaining seconds / 60 rounded. For example, 4000 s gives "1h 7min".
			long totalTime = Math.round(distance / speed);
			timeLabel = ((totalTime / 3600 > 0) ? (totalTime / 3600) + "h " : "") + (Math.round((float) ((2 * (totalTime % 3600) + 1) / 2) / 60)) + "min";
		}
		return timeLabel;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		mapView.invalidate();
	}

	public void setDistanceListener(OnDistanceChangeListener listener) {
		this.distanceListener = listener;
	}
}
