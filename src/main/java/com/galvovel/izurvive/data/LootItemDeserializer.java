/*
 * Builds a LootItem from a JSON object's lat and lng fields and its subtype, which is matched
 * against the LootType constant names in lowercase.
 */
package com.galvovel.izurvive.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvovel.izurvive.model.LootItem;
import com.galvovel.izurvive.model.LootType;

import java.lang.reflect.Type;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

import timber.log.Timber;

public class LootItemDeserializer implements JsonDeserializer<LootItem> {

    /**
     * Fetched once per deserializer, since values() returns a fresh array on each call.
     */
    private LootType[] lootTypes = LootType.values();

    @Override
    public LootItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject obj = (JsonObject) json;
        double latitude = obj.get("lat").getAsDouble();
        double longitude = obj.get("lng").getAsDouble();
        LootType lootType = parseLootType(obj.get("subtype").getAsString());

        return new LootItem(lootType, new GeoPoint(latitude, longitude));
    }

    private LootType parseLootType(String lootTypeString) {
        for (LootType lootType : lootTypes) {
            // The subtype must equal the lowercased constant name exactly, with no trimming;
            // Locale.ENGLISH keeps the lowercasing independent of the device locale.
            if (lootTypeString.equals(lootType.name().toLowerCase(Locale.ENGLISH))) {
                return lootType;
            }
        }
        Timber.d("The loot-type %s has not been found.", lootTypeString);
        // An unmatched subtype is logged and yields an item whose type is null.
        return null;
    }

}
