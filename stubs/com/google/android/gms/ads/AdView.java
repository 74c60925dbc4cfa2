// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK (not served here):
// a banner view that shows nothing. It keeps its size, unit id and the requests handed to loadAd,
// and its paused/destroyed state, so a test can read them.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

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
     * Records the request and shows the test banner; no ad is fetched.
     */
    public void loadAd(AdRequest adRequest) {
        // Nothing checks that the size and unit id are set, while the SDK's AdView throws
        // IllegalStateException from loadAd when either is missing.
        if (!destroyed) {
            loadedRequests.add(adRequest);
            if (getChildCount() == 0) {
                TextView banner = new TextView(getContext());
                banner.setText("Test ad");
                banner.setGravity(Gravity.CENTER);
                banner.setTextColor(Color.DKGRAY);
                banner.setBackgroundColor(Color.LTGRAY);
                addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT,
                        (int) (50 * getResources().getDisplayMetrics().density)));
            }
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
