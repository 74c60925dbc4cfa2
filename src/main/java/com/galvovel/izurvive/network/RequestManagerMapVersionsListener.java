/*
 * Single-method callback that receives the whole list of MapVersion entries at once.
 */
package com.galvovel.izurvive.network;

import com.galvovel.izurvive.model.MapVersion;

import java.util.List;

/**
 * Receives the remote map versions fetched by {@link RequestManager#fetchMapVersions}.
 */
public interface RequestManagerMapVersionsListener {

    void onMapVersionsReceived(List<MapVersion> versions);

}
