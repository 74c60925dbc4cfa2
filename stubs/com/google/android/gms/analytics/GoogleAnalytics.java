// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): the only
// release served here is AndroidX-based and does not mix with support library 28. It hands out
// trackers that keep their hits in memory; nothing is ever sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Kept only as a flag: the stand-in sends nothing either way.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /**
     * The configuration resource (an XML file of tracker settings) is not read by the stand-in.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
