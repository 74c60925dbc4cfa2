/*
 * Toggles the plane-path overlay from a floating button, recolors the button to show the state,
 * and shows a hint when the mode is turned on. bind must run before the first click, because the
 * click handler passes the new state to the bound overlay. The button is shown only for maps that
 * have plane-path params.
 */
package com.galvovel.izurvive.map;

import android.support.design.widget.FloatingActionButton;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Map;

public class PlanePathPresenter {

    private Map map;
    /**
     * Starts off, matching the overlay, which is built disabled.
     */
    private boolean enabled = false;
    private FloatingActionButton button;
    private PlanePathOverlay overlay;

    public PlanePathPresenter(FloatingActionButton button) {
        this.button = button;
        setupButton();
    }

    public void setupButton() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enabled = !enabled;
                // Each toggle also resets the overlay, so any drawn path is cleared.
                overlay.setEnabled(enabled);
                if (enabled) {
                    button.setBackgroundTintList(App.getContext().getResources().getColorStateList(R.color.theme_accent_2_dark));
                    Toast toast = Toast.makeText(App.getContext(), R.string.message_plane_path_tutorial, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    button.setBackgroundTintList(App.getContext().getResources().getColorStateList(R.color.theme_accent_1));
                }
            }
        });
    }

    public void bind(Map map, PlanePathOverlay overlay) {
        this.map = map;
        this.overlay = overlay;
        // map must not be null here; whether it has plane-path params decides if the button is
        // shown.
        button.setVisibility(this.map.getPlanePathParams() != null ? View.VISIBLE : View.GONE);
    }

}
