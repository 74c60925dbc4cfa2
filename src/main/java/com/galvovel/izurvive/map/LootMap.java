/*
 * Builds one icon overlay per loot type from the loot data, puts them into the map view, and then
 * turns each one on or off from three visibility flags: global, category and type. The constructor
 * fills the overlay map in the order the data gives the types and adds all of them at the bottom
 * of the map's overlay stack. updateVisibility can be called again later with the same data to
 * re-apply the flags and redraw.
 */
package com.galvovel.izurvive.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.LootMapData;
import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootItem;
import com.galvovel.izurvive.model.LootType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LootMap {

    /**
     * Keeps insertion order, so overlays reach the map view in the order the data yields the
     * types; a type whose icon resource is missing has no entry here.
     */
    public Map<LootType, ItemizedLootIconOverlay> overlays = new LinkedHashMap<>();

    public LootMap(MapView mapView, LootMapData data) {
        for (Map.Entry<LootType, List<LootItem>> p : data.getItemsByType().entrySet()) {
            ItemizedLootIconOverlay overlay = createOverlay(App.getContext(), p.getKey(), p.getValue());
            // createOverlay returns null when the type has no drawable, so that type gets no
            // overlay and updateVisibility skips it later.
            if (overlay != null) {
                overlays.put(p.getKey(), overlay);
            }
        }
        // Inserting at index 0 places the loot overlays beneath every overlay already on the map.
        mapView.getOverlays().addAll(0, overlays.values());
        updateVisibility(mapView, data);
    }

    public void updateVisibility(MapView mapView, LootMapData data) {
        boolean isGlobalOn = LootCategory.isVisibleGlobal();
        for (Map.Entry<LootCategory, Set<LootType>> p : data.getLootTypesByCategory().entrySet()) {
            // A type shows only when the global, category and type flags are all on; with the
            // global flag off, every type is hidden whatever the other two say.
            boolean isCategoryOn = p.getKey().isVisible() && isGlobalOn;
            for (LootType type : p.getValue()) {
                Overlay overlay = overlays.get(type);
                if (overlay != null) {
                    overlay.setEnabled(type.isVisible() && isCategoryOn);
                }
            }
        }
        // Redraws so the new enabled states appear on screen.
        mapView.invalidate();
    }

    private OverlayItem createOverlayItem(Context context, LootItem item) {
        // Only the coordinate is set; the three text fields are null, so the item carries no text.
        return new OverlayItem(null, null, null, item.getCoordinate());
    }

    private ItemizedLootIconOverlay createOverlay(Context context, LootType type, List<LootItem> items) {
        int resourceId = type.getDrawableIdentifier();
        ItemizedLootIconOverlay overlay = null;
        // A resource id of 0 marks a type with no icon, and null is returned for it.
        if (0 != resourceId) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            ArrayList<OverlayItem> overlayItems = new ArrayList<>();
            for (LootItem item : items) {
                OverlayItem overlayItem = createOverlayItem(context, item);
                overlayItems.add(overlayItem);
            }
            // All items of the type share this one drawable.
            overlay = new ItemizedLootIconOverlay(context, overlayItems, drawable);
        }
        return overlay;
    }

}
