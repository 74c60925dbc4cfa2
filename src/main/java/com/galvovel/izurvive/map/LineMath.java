/*
 * Clips a segment to an axis-aligned rectangle using parametric intersection.
 * findEdgeIntersections intersects the segment's infinite line with each rectangle edge. clipLine
 * keeps the hits that fall inside an edge, and if fewer than two remain, it fills the gap with the
 * hits nearest the centre, moved onto an edge. The original line is returned when two endpoints
 * still cannot be found.
 */
package com.galvovel.izurvive.map;

import android.util.Pair;

import com.galvovel.izurvive.util.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osmdroid.util.RectL;

public class LineMath {
	/**
	 * Clip a line against a rectangle
	 * @param line The line to clip.
	 * @param window The rectangle to clip line against.
	 * @return Clipped line.
	 */
	public static Line clipLine(Line line, RectL window) {
		// Holds up to four results, one per edge; edges parallel to the line are left out.
		List<LineIntersectionResult> list = findEdgeIntersections(line, window);

		// Discard results that are not on a rectangle edge
		List<LineIntersectionResult> results = new ArrayList<>();
		for (LineIntersectionResult o : list) {
			// Only withinEdge is checked, so kept points lie on the line's extension and not
			// necessarily between its ends.
			if (o.withinEdge) {
				results.add(o);
			}
		}
		
		// Not enough results, let's try to fix the line using nearest points between both lines and rectangle
		if (results.size() < 2) {
			
			// Reference point: the window's center
			Vector2 center = new Vector2((window.left + window.right) / 2, (window.top + window.bottom) / 2);
			
	        List<Pair<Vector2, Double>> distanceList = new ArrayList<>();
			for (LineIntersectionResult o : list) {
				// Squared distance to the centre, used only to order the candidates.
				double distance = Math.pow(o.point.subtract(center).length(), 2);
				distanceList.add(new Pair<>(o.point, distance));
			}
			Collections.sort(distanceList, new Comparator<Pair<Vector2, Double>>() {
				@Override
				public int compare(Pair<Vector2, Double> lhs, Pair<Vector2, Double> rhs) {
					return lhs.second.compareTo(rhs.second);
				}
			});
			
			// Move the points so it is at an edge
			
			int missing = 2 - results.size();
			// Only the first out-of-range axis is clamped, and the Vector2 inside the result is
			// moved in place.
			for (int i = 0; i < missing && i < distanceList.size(); i++) {
				Vector2 point = distanceList.get(i).first;
				if (point.x < window.left) {
					point.x = window.left;
				} else if (point.x > window.right) {
					point.x = window.right;
				} else if (point.y < window.top) {
					point.y = window.top;
				} else if (point.y > window.bottom) {
					point.y = window.bottom;
				}
				results.add(new LineIntersectionResult(point, false, false));
			}
		}
		
		// Build result
		return (results.size() == 2) ? new Line(results.get(0).point, results.get(1).point) : line;
	}

	public static List<LineIntersectionResult> findEdgeIntersections(Line line, RectL window) {
        Line top = new Line(new Vector2(window.left, window.top), new Vector2(window.right, window.top));
        Line right = new Line(new Vector2(window.right, window.top), new Vector2(window.right, window.bottom));
        Line bottom = new Line(new Vector2(window.left, window.bottom), new Vector2(window.right, window.bottom));
        Line left = new Line(new Vector2(window.left, window.top), new Vector2(window.left, window.bottom));
        
		List<LineIntersectionResult> list = new ArrayList<>();

		LineIntersectionResult result1 = intersectLines(line, top);
		LineIntersectionResult result2 = intersectLines(line, right);
		LineIntersectionResult result3 = intersectLines(line, bottom);
		LineIntersectionResult result4 = intersectLines(line, left);

		if (result1 != null) {
			list.add(result1);
		}
		if (result2 != null) {
			list.add(result2);
		}
		if (result3 != null) {
			list.add(result3);
		}
		if (result4 != null) {
			list.add(result4);
		}
		return list;
	}
	
	public static class LineIntersectionResult {
		Vector2 point;
		boolean withinLine;
		boolean withinEdge;
		
		public LineIntersectionResult(Vector2 point, boolean withinLine, boolean withinEdge) {
			this.point = point;
			this.withinLine = withinLine;
			this.withinEdge = withinEdge;
		}
	}

	/**
	 * uA is the position along line1 (0 at start, 1 at end) and uB the position along line2.
	 * Example: (0,0)-(10,0) against (5,-5)-(5,5) gives dd = 100, uA = uB = 0.5, and the point
	 * (5,0).
	 */
	public static LineIntersectionResult intersectLines(Line line1, Line line2) {
		double x1 = line1.start.x;
		double y1 = line1.start.y;
		double x2 = line1.end.x;
		double y2 = line1.end.y;

		double x3 = line2.start.x;
		double y3 = line2.start.y;
		double x4 = line2.end.x;
		double y4 = line2.end.y;

		double dd = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		// A zero denominator means the lines are parallel or collinear, and then no single
		// crossing point exists.
		if (dd == 0) {
			// Parallel lines, all or none intersect
			return null;
		}
		double uA = ((x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3)) / dd;
		double uB = ((x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3)) / dd;

		Vector2 point = new Vector2((float) (x1 + uA * (x2 - x1)), (float) (y1 + uA * (y2 - y1)));
		boolean withinLine = uA > 0 && uA < 1;
		// The strict bounds leave out hits exactly at an end, such as a line passing through a
		// rectangle corner.
		boolean withinEdge = uB > 0 && uB < 1;

		return new LineIntersectionResult(point, withinLine, withinEdge);
	}
	
	public static class Line {
        Vector2 start;
        Vector2 end;
        
        public Line(Vector2 start, Vector2 end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return "{p1=" + start + ", p2=" + end + "}";
        }
    }
}
