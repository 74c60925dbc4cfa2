/*
 * Builds the shop's catalog, which here is one ad-removal pack with its id, an empty list,
 * localized title and descriptions, the sku.pack.ad_removal key, and both boolean flags false.
 */
package com.galvovel.izurvive.data;

import android.content.Context;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.model.SkinPack;

import java.util.ArrayList;
import java.util.List;

public class PackFactory {
    /**
     * The Context is needed only to resolve string resources. Each call returns a new list.
     */
    public List<SkinPack> createSkinPacks(Context context) {
        List<SkinPack> packs = new ArrayList<>();

        packs.add(new SkinPack("pubg_ad_removal",
                new ArrayList(),
                context.getString(R.string.title_shop_ad_removal_pack),
                context.getString(R.string.text_shop_ad_removal_pack_short_description),
                context.getString(R.string.text_shop_ad_removal_pack_description),
                false,
                "sku.pack.ad_removal",
                false));

        return packs;
    }
}
