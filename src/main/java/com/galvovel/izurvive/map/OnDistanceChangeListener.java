package com.galvovel.izurvive.map;

/**
 * Told by {@link CustomPathOverlay} whenever the length of its path changes.
 */
public interface OnDistanceChangeListener {

    /**
     * @param pathLengthInMapPixels path length in map pixels at zoom level 0 (see {@link PathPoint})
     * @param mapTileZoomRatio      tile size of the map view divided by 256
     */
    void onDistanceChanged(CustomPathOverlay overlay, double pathLengthInMapPixels, double mapTileZoomRatio);

}
