// Stand-in for org.osmdroid.views.overlay.ClippedPolygon, which is in no osmdroid release: a filled
// polygon overlay with holes. Its callers clip the points to the map's area themselves, so
// osmdroid 6.0.1's Polygon serves as it is.
package org.osmdroid.views.overlay;

public class ClippedPolygon extends Polygon {

    public ClippedPolygon() {
        super();
    }
}
