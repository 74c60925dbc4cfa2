// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubInterstitial (the SDK is not served here).
// No network and no ad: load() makes it ready and reports that to the listener, show() records
// the showing and reports it shown and then dismissed, since nothing covers the screen.
package com.mopub.mobileads;

import android.app.Activity;
import android.text.TextUtils;

public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private String keywords;
    private InterstitialAdListener listener;
    private boolean ready;
    private boolean destroyed;
    private int shownCount;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (destroyed) {
            return;
        }
        // without an ad unit there is nothing to load
        if (TextUtils.isEmpty(adUnitId)) {
            ready = false;
            if (listener != null) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            }
            return;
        }
        ready = true;
        if (listener != null) {
            listener.onInterstitialLoaded(this);
        }
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    /**
     * Returns false when no ad is loaded.
     */
    public boolean show() {
        if (!isReady()) {
            return false;
        }
        ready = false;
        shownCount++;
        InterstitialAdListener current = listener;
        if (current != null) {
            current.onInterstitialShown(this);
            current.onInterstitialDismissed(this);
        }
        return true;
    }

    /**
     * How often an ad was shown.
     */
    public int getShownCount() {
        return shownCount;
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }
}
