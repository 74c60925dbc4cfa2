/*
 * Reads and writes one boolean per pack id in a private preferences file. A pack saved as false
 * reads the same as one never saved.
 */
package com.galvovel.izurvive.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.SkinPack;

/**
 * Remembers which packs were bought, keyed by pack id in their own shared preferences, so the
 * purchase state survives a restart. Packs never saved count as not purchased.
 */
public class PackPurchaseCache {
    private SharedPreferences preferences;

    public PackPurchaseCache() {
        preferences = App.getContext().getSharedPreferences("pack_purchase_cache", Context.MODE_PRIVATE);
    }

    public boolean isPurchased(SkinPack pack) {
        return preferences.getBoolean(pack.getId(), false);
    }

    public void savePurchase(SkinPack pack, boolean purchased) {
        // apply updates the in-memory values at once and writes the file in the background.
        preferences.edit().putBoolean(pack.getId(), purchased).apply();
    }
}
