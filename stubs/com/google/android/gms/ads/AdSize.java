// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (not served here):
// the size of a banner in dp. SMART_BANNER (-1 x -2) spans the screen width at a height chosen by
// the screen.
package com.google.android.gms.ads;

public final class AdSize {

    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int width;
    private final int height;

    /**
     * Takes any sizes, while the SDK throws on invalid negative ones.
     */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
