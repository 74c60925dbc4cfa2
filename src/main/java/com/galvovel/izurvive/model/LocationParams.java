/*
 * Plain mutable holder whose public fields are filled directly; because it is Serializable, it can
 * travel inside a Bundle or an Intent extra.
 */
package com.galvovel.izurvive.model;

import java.io.Serializable;

/**
 * Turns in-game coordinates into projected map metres (see SearchLocation.getGeoFromGameLocation):
 * with switchAxis the two game values are swapped first, then each axis is (value - d) / k.
 */
public class LocationParams implements Serializable {
    public boolean switchAxis;
    public double dx;
    public double dy;
    public double kx;
    public double ky;
}
