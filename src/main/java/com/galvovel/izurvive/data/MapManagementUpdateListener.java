/*
 * Callback fired when a version check finds an outdated downloaded map.
 */
package com.galvovel.izurvive.data;

public interface MapManagementUpdateListener {

    void onMapsUpdated();

}
