/*
 * Turns a typed search query into a map coordinate. The constructor tests the whole query against
 * a location pattern to set the complete and partial flags, takes the first two numbers in the
 * text as game X and Y, and, when both exist, converts them to a GeoPoint. The conversion undoes a
 * per-map linear scaling from LocationParams and then inverts a spherical Mercator projection
 * shared by all instances. getDisplayString renders the parsed numbers, with highlighted
 * placeholders for missing ones, while the query is a full or partial match.
 */
package com.galvovel.izurvive.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.jhlabs.map.proj.Projection;
import com.jhlabs.map.proj.ProjectionFactory;

import java.awt.geom.Point2D;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class SearchLocation extends Location {
	private boolean complete;
	private boolean partialComplete;
	private Double gameX = null;
	private Double gameY = null;
	private String query;

	/**
	 * Spherical Mercator on a sphere of radius 6378137 m. inverseTransform maps projected metres
	 * back to longitude and latitude in degrees.
	 */
	private static Projection projection = ProjectionFactory.fromPROJ4Specification(new String[]{
		"EPSG:3857",
		"+proj=merc",
		"+a=6378137",
		"+b=6378137",
		"+lat_ts=0.0",
		"+lon_0=0.0",
		"+x_0=0.0",
		"+y_0=0",
		"+k=1.0",
		"+units=m",
		"+nadgrids=@null",
		"+wktext",
		"+no_defs"});

	public SearchLocation(LocationParams params, String query) {
		this.query = query;
		// The coordinate stays null unless two numbers are found and params is non-null.
		setCoordinate(null);

		// Optional "loc", "location" or "/loc" prefix, then two signed decimals, optionally
		// separated by a comma or slash, always followed by at least one space. "LOC 12.5, -40"
		// matches, but "12,40" does not, because a space must follow the comma.
		Matcher completeMatcher = Pattern
			.compile(
				"(/?loc(ation)? )?([+-]?(\\d+\\.)?\\d+) *[,/]? +([+-]?(\\d+\\.)?\\d+)",
				Pattern.CASE_INSENSITIVE)
			.matcher(query);
		complete = completeMatcher.matches();
		// hitEnd is true when the match attempt reached the end of input, so more typing could
		// change the result. "loc 12" is incomplete but partial, "loc 1 2" is both complete and
		// partial, and "abc" is neither.
		partialComplete = completeMatcher.hitEnd();

		// Scans for numbers anywhere in the query, independent of the full pattern. Extra numbers
		// beyond the second are ignored, so "loc 1 2 3" is not complete yet still yields X 1 and Y
		// 2.
		Matcher splitMatcher = Pattern
			.compile("([+-]?(\\d+\\.)?\\d+)")
			.matcher(query);
		if (splitMatcher.find()) {
			gameX = Double.parseDouble(splitMatcher.group());
		}
		if (splitMatcher.find()) {
			gameY = Double.parseDouble(splitMatcher.group());
		}

		if (gameX != null && gameY != null) {
			setCoordinate(getGeoFromGameLocation(
				params,
				gameX,
				gameY));
		}
	}

	public boolean isComplete() {
		return complete;
	}

	public boolean isPartialComplete() {
		return partialComplete;
	}

	/**
	 * Returns null unless partialComplete is set. Otherwise it builds the location label, two
	 * spaces, X or a coloured "???", one space, then Y or a coloured "???". Numbers print through
	 * Double.toString, so "12" shows as "12.0".
	 */
	public Spanned getDisplayString(Context context) {
		SpannedString displayString = null;

		if (partialComplete) {
			SpannedString temp = new SpannedString(App
				.getContext()
				.getResources()
				.getString(R.string.text_location));
			if (gameX != null) {
				// The cast holds because concat returns a SpannedString whenever one of its parts,
				// here temp, is already Spanned.
				temp = (SpannedString) TextUtils.concat(
					temp,
					"  ",
					new SpannableString(gameX.toString()));
			} else {
				SpannableString replacement = new SpannableString("???");
				replacement.setSpan(
					new ForegroundColorSpan(ContextCompat.getColor(
						context,
						R.color.theme_primary)),
					0,
					replacement.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				temp = (SpannedString) TextUtils.concat(
					temp,
					"  ",
					replacement);
			}
			if (gameY != null) {
				temp = (SpannedString) TextUtils.concat(
					temp,
					" ",
					new SpannableString(gameY.toString()));
			} else {
				SpannableString replacement = new SpannableString("???");
				replacement.setSpan(
					new ForegroundColorSpan(ContextCompat.getColor(
						context,
						R.color.theme_primary)),
					0,
					replacement.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				temp = (SpannedString) TextUtils.concat(
					temp,
					" ",
					new SpannableString(replacement));
			}
			displayString = temp;
		}

		return displayString;
	}

	/**
	 * Returns null without params. If switchAxis is set, x and y are swapped first. Then the
	 * offset is subtracted and the result divided by the scale to get projected metres, and the
	 * projection is inverted. Example: x equal to dx and y equal to dy give latitude 0 and
	 * longitude 0.
	 */
	public static GeoPoint getGeoFromGameLocation(LocationParams params, double x, double y) {
		if (params == null) {
			return null;
		}
		if (params.switchAxis) {
			double swap = x;
			x = y;
			y = swap;
		}

		Point2D.Double srcPoint = new Point2D.Double(
			(x - params.dx) / params.kx,
			(y - params.dy) / params.ky);
		Point2D.Double destPoint = new Point2D.Double();
		// destPoint receives longitude in x and latitude in y, which is why the GeoPoint takes y
		// first.
		destPoint = projection.inverseTransform(
			srcPoint,
			destPoint);

		return new GeoPoint(
			destPoint.y,
			destPoint.x);
	}
}
