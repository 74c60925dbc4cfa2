/*
 * Turns one JSON object into a Location from its nameEN, nameRU, lat and lng fields and its
 * spellings string array. Every field is required: a missing key makes get return null and the
 * following getAs call throw.
 */
package com.galvovel.izurvive.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvovel.izurvive.model.Location;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class LocationDeserializer implements JsonDeserializer<Location> {
    @Override
    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The cast throws ClassCastException when the element is not a JSON object.
        JsonObject locationJsonObject = (JsonObject) json;

        String nameEn = locationJsonObject.get("nameEN").getAsString();
        String nameRu= locationJsonObject.get("nameRU").getAsString();
        double latitude = locationJsonObject.get("lat").getAsDouble();
        double longitude = locationJsonObject.get("lng").getAsDouble();

        JsonArray spellingsJsonArray = locationJsonObject.get("spellings").getAsJsonArray();
        // Spellings keep their array order; an empty array gives an empty list.
        List<String> spellings = new ArrayList<>(spellingsJsonArray.size());
        for (int i = 0; i < spellingsJsonArray.size(); i++) {
            spellings.add(spellingsJsonArray.get(i).getAsString());
        }

        return new Location(nameEn, nameRu, spellings, new GeoPoint(latitude, longitude));
    }
}
