// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK (not served here):
// a banner view that shows nothing. It keeps its size, unit id and the requests handed to loadAd,
// and its paused/destroyed state, so a test can read them.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private final List<AdRequest> loadedRequests = new ArrayList<>();
    private boolean paused = false;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Records the request; no ad is fetched or shown.
     */
    public void loadAd(AdRequest adRequest) {
        if (!destroyed) {
            loadedRequests.add(adRequest);
        }
    }

    public List<AdRequest> getLoadedRequests() {
        return Collections.unmodifiableList(loadedRequests);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
