/*
 * Loads one map's loot data from a JSON asset keyed by category and regroups it by loot type for
 * LootMapData. loadLootMapData wraps the blocking read in a deferred Observable, so nothing is
 * read until subscription and an IOException arrives as an error notification. Gson uses
 * LootItemDeserializer for items and LowercaseEnumTypeAdapterFactory for the category keys.
 */
package com.galvovel.izurvive.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootItem;
import com.galvovel.izurvive.model.LootType;
import com.galvovel.izurvive.model.Map;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.functions.Func0;

import timber.log.Timber;

public class LootMapHelper {

    public static Observable<LootMapData> loadLootMapData(final Context context, final Map map) {
        // defer runs the read anew on each subscription, on the thread or scheduler the subscriber
        // uses.
        return Observable.defer(new Func0<Observable<LootMapData>>() {
            @Override
            public Observable<LootMapData> call() {
                try {
                    return Observable.just(readLootMapData(context, map));
                } catch (IOException e) {
                    return Observable.error(e);
                }
            }
        });
    }

    public static LootMapData readLootMapData(Context context, Map map) throws IOException {

        InputStream ins = context.getAssets().open(map.getLootMapAssetsName());
        InputStreamReader reader = new InputStreamReader(ins);

        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(LootItem.class, new LootItemDeserializer());
        builder.registerTypeAdapterFactory(new LowercaseEnumTypeAdapterFactory());
        Gson gson = builder.create();

        // Category keys pass through LowercaseEnumTypeAdapterFactory, so a category name with no
        // matching constant becomes a null key, which the loop below skips.
        Type listType = new TypeToken<HashMap<LootCategory, List<LootItem>>>(){}.getType();
        HashMap<LootCategory, List<LootItem>> lootMap;
        try {
            lootMap = gson.fromJson(reader, listType);
        } finally {
            // Closing the reader also closes the asset stream, and it runs even when parsing
            // throws.
            reader.close();
        }

        //convert the loaded lootMap to the loot type
        HashMap<LootType, List<LootItem>> lootsWithType = new HashMap<>();
        HashMap<LootCategory, Set<LootType>> allTypes = new HashMap<>();
        // Each category gets the set of types its items have, and each item is also appended to
        // its type's list, so a type found under two categories collects items from both.
        for (java.util.Map.Entry<LootCategory, List<LootItem>> entry : lootMap.entrySet()) {
            if (entry.getKey() == null) {
                Timber.w("Category is not known");
                continue;
            }

            Set<LootType> types = new HashSet<>();
            // Items whose subtype was not found carry a null type; HashMap allows null keys, so
            // they are collected under null.
            for (LootItem loot : entry.getValue()) {
                types.add(loot.getType());

                if (!lootsWithType.containsKey(loot.getType())) {
                    lootsWithType.put(loot.getType(), new ArrayList<LootItem>());
                }

                lootsWithType.get(loot.getType()).add(loot);
            }

            allTypes.put(entry.getKey(), types);
        }
        return new LootMapData(map, lootsWithType, allTypes);
    }
}
