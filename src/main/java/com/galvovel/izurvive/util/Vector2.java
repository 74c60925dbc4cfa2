/*
 * Float 2D vector maths in which add, subtract, scale, rotate and normalize each allocate a new
 * vector. Angles come from atan2, so they cover the whole circle, and angleTo builds on angle to
 * give the shortest signed turn.
 */
package com.galvovel.izurvive.util;

/**
 * A 2D vector of floats. The operations return new vectors and leave this one unchanged; only the
 * public fields can be changed in place.
 */
public class Vector2 {

    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The vector leading from one point to another: to - from.
     */
    public static Vector2 between(Vector2 from, Vector2 to) {
        // For example, from (1, 1) to (4, 5) gives (3, 4).
        return to.subtract(from);
    }

    public Vector2 add(Vector2 other) {
        return new Vector2(x + other.x, y + other.y);
    }

    public Vector2 subtract(Vector2 other) {
        return new Vector2(x - other.x, y - other.y);
    }

    public Vector2 scale(float factor) {
        return new Vector2(x * factor, y * factor);
    }

    /**
     * Turned by the given angle in radians, from +x towards +y.
     */
    public Vector2 rotate(float radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // Rotation matrix applied in double and cast back to float. For example, (1, 0) turned by
        // π/2 gives about (0, 1), with rounding leaving a tiny x.
        return new Vector2((float) (x * cos - y * sin), (float) (x * sin + y * cos));
    }

    /**
     * The vector of length 1 in the same direction, or null for a vector of length 0, which has
     * no direction.
     */
    public Vector2 normalize() {
        float length = length();
        if (length == 0) {
            // Callers must handle null here, because dividing by a zero length would give NaN
            // components.
            return null;
        }
        return new Vector2(x / length, y / length);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Direction in radians from +x towards +y, in -π to π.
     */
    public float angle() {
        return (float) Math.atan2(y, x);
    }

    /**
     * Signed angle in radians by which this vector must turn to point like the other one, in -π
     * to π.
     */
    public float angleTo(Vector2 other) {
        double difference = other.angle() - angle();
        // The raw difference of two atan2 results lies between -2π and 2π, and one wrap brings it
        // back into range. For example, turning from angle 3 to angle -3 gives -6, plus 2π ≈ 0.28.
        if (difference > Math.PI) {
            difference -= 2 * Math.PI;
        } else if (difference < -Math.PI) {
            difference += 2 * Math.PI;
        }
        return (float) difference;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
