/*
 * Keeps one static timestamp; isExpired turns true once an hour passes after updateTimestamp.
 */
package com.galvovel.izurvive.data;

import java.util.Date;

public class AdManager {
    private static long lastUpdate = 0;

    private static AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    private AdManager() {

    }

    public boolean isExpired() {
        long current = new Date().getTime();
        // 1*60*60000 is 3,600,000 ms; before any update lastUpdate is 0, so this is true.
        return (current - lastUpdate) > (1*60*60000);
    }

    public void updateTimestamp() {
         lastUpdate = new Date().getTime();
    }
}
