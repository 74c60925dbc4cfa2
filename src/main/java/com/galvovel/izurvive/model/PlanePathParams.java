/*
 * Plain Serializable holder of two floats set through public fields. For example, a width of 10 at
 * zoom 3 becomes 10 × 4 × 1.8 = 72 map pixels.
 */
package com.galvovel.izurvive.model;

import java.io.Serializable;

/**
 * Widths of the two corridors PlanePathOverlay shades along a plane path, the likely and the
 * possible landing area. The overlay scales them by 2^(zoom - 1) x 1.8 into map pixels.
 */
public class PlanePathParams implements Serializable {
    public float lengthLikely;
    public float lengthPossible;
}
