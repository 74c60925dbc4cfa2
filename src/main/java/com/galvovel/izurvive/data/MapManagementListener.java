/*
 * A pure callback contract with no state. Every event names the Map it concerns except
 * onMapDeleted, so a listener that needs the new current map after a deletion must look it up
 * itself.
 */
package com.galvovel.izurvive.data;

import com.galvovel.izurvive.model.Map;

/**
 * Download and selection events of {@link MapManagement}, delivered to every listener added with
 * MapManagement.addListener.
 */
public interface MapManagementListener {

    void onDownloadStarted(Map map);

    /**
     * @param retry true when a fallback download was started after the failure
     */
    void onDownloadFailed(Map map, boolean retry);

    /**
     * @param autoselect true when the map became the current map because none was current
     */
    void onMapReady(Map map, boolean autoselect);

    /**
     * The current map was deleted and another (or none) became current.
     */
    void onMapDeleted();

}
