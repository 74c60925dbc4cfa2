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
        // Expects a JSON object with nameEN, nameRU, lat, lng and a spellings array. Any other
        // element fails at this cast.
        JsonObject locationJsonObject = (JsonObject) json;

        String nameEn = locationJsonObject.a("nameEN").c();
        String nameRu= locationJsonObject.a("nameRU").c();
        double latitude = locationJsonObject.a("lat").d();
        double longitude = locationJsonObject.a("lng").d();

        JsonArray spellingsJsonArray = locationJsonObject.a("spellings").m();
        List<String> spellings = new ArrayList<>(spellingsJsonArray.a());
        for (int i = 0; i < spellingsJsonArray.a(); i++) {
            // Spellings keep the order they have in the JSON array.
            spellings.add(spellingsJsonArray.a(i).c());
        }

        // lat and lng become the GeoPoint in that order.
        return new Location(nameEn, nameRu, spellings, new GeoPoint(latitude, longitude));
    }
}
