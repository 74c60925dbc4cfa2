// Stand-in for the Google Analytics tracker (com.google.android.gms.analytics.Tracker). Sent hits
// are kept in memory, merged with the tracker's own parameters, so a test can read them; nothing
// is sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker() {
    }

    /**
     * Sets a parameter (such as "&tid") that goes with every later hit; null removes it.
     */
    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /**
     * The screen name ("&cd") that goes with every later hit.
     */
    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /**
     * Records the hit: the tracker's parameters, overridden by the hit's own.
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        if (hit != null) {
            merged.putAll(hit);
        }
        sentHits.add(Collections.unmodifiableMap(merged));
    }

    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}
