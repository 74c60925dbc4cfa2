/*
 * Drives the distance-measuring mode. A floating button opens a toolbar and enables the path
 * overlay, and taps on the map add points while the toolbar is open. The overlay then reports the
 * path length back here, and that length is turned into meters plus run and sprint times for the
 * distance view. setData must supply the overlay before either button is clicked, because both
 * click handlers call it directly.
 */
package com.galvovel.izurvive.map;

import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.github.pelvafen.fabtoolbar.widget.FABToolbarLayout;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.widget.DistanceDisplayViewNew;

import org.osmdroid.util.GeoPoint;

public class PathPresenter implements OnDistanceChangeListener {

    private Map map;
    private FloatingActionButton fab;
    private FABToolbarLayout toolbar;
    private DistanceDisplayViewNew distanceView;
    /**
     * Set by setData, not by the constructor; the click listeners and addPoint use it.
     */
    private CustomPathOverlay pathOverlay;

    public PathPresenter(DistanceDisplayViewNew distanceView, FloatingActionButton fab, FABToolbarLayout toolbar) {
        this.distanceView = distanceView;
        this.fab = fab;
        this.toolbar = toolbar;
        bindListeners();
    }

    public void bindListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening resets the shown distance and both times to zero and shows a short
                // centered hint.
                toolbar.show();
                pathOverlay.setEnabled(true);
                distanceView.setDistanceAndDurations(0.0, 0L, 0L);
                Toast toast = Toast.makeText(App.getContext(), R.string.message_path_tutorial, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        distanceView.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing disables the overlay and discards its points, so reopening starts a new
                // path.
                toolbar.hide();
                pathOverlay.setEnabled(false);
                pathOverlay.clearPath();
                distanceView.setDistanceAndDurations(0.0, 0L, 0L);
            }
        });
        // Stays hidden until setData shows it for a map that supports distance.
        toolbar.setVisibility(View.GONE);
    }

    public boolean addPoint(GeoPoint geoPoint) {
        boolean handled = false;
        // Points are taken only while the toolbar is expanded on a map that supports distance; a
        // false result tells the caller the tap was not used.
        if (map != null && map.isDistanceSupported() && isToolbarOpen()) {
            pathOverlay.addPoint(geoPoint);
            handled = true;
        }
        return handled;
    }

    public void setData(Map map, CustomPathOverlay pathOverlay) {
        this.map = map;
        this.pathOverlay = pathOverlay;
        boolean dataBindOk = map != null && pathOverlay != null;
        if (dataBindOk) {
            // Makes this presenter the overlay's distance listener, so onDistanceChanged runs for
            // path changes.
            this.pathOverlay.setDistanceListener(this);
            toolbar.setVisibility(map.isDistanceSupported() ? View.VISIBLE : View.GONE);
            // A ratio of 0 or less turns off that duration row.
            distanceView.setRunDurationEnabled(map.getMeterToSecondRunRatio() > 0.0);
            distanceView.setSprintDurationEnabled(map.getMeterToSecondSprintRatio() > 0.0);
        } else {
            toolbar.setVisibility(View.GONE);
            distanceView.setRunDurationEnabled(false);
            distanceView.setSprintDurationEnabled(false);
        }
    }

    @Override
    public void onDistanceChanged(CustomPathOverlay overlay, double pathLengthInMapPixels, double mapTileZoomRatio) {
        // Reports that arrive before setData has given a map are ignored.
        if (map != null) {
            // Pixels are divided by the zoom ratio and then by the pixel-to-meter ratio; for
            // example, 400 pixels with a zoom ratio of 2 and a pixel ratio of 0.5 give 400 / 2 /
            // 0.5 = 400 meters.
            double pathLengthInMeters = pathLengthInMapPixels / mapTileZoomRatio / map.getPixelToMeterRatio();
            // A duration is the meters divided by the ratio, rounded; for example, 400 m at a
            // ratio of 5 gives 80 s, and a ratio of 0 or less gives 0.
            long runDurationInSeconds = (map.getMeterToSecondRunRatio() > 0.0) ? Math.round(pathLengthInMeters / map.getMeterToSecondRunRatio()) : 0;
            long sprintDurationInSeconds = (map.getMeterToSecondSprintRatio() > 0.0) ? Math.round(pathLengthInMeters / map.getMeterToSecondSprintRatio()) : 0;
            distanceView.setDistanceAndDurations(pathLengthInMeters, runDurationInSeconds, sprintDurationInSeconds);
        }
    }

    private boolean isToolbarOpen() {
        return toolbar.isToolbar();
    }

}
