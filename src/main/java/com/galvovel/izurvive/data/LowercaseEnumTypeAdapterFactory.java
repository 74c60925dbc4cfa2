/*
 * Lets Gson read and write any enum as its lowercased toString, building a name table for each
 * enum type when Gson asks for an adapter. For non-enum types the factory returns null, so Gson
 * uses its other adapters.
 */
package com.galvovel.izurvive.data;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This factory maps lowercase names to enum literals.
 * For names that match no enum literal, null is returned as enum literal.
 */
public class LowercaseEnumTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        final Class<? super T> rawType = type.getRawType();
        if (!rawType.isEnum()) {
            return null;
        }

        // Keys come from toString rather than name(), lowercased with Locale.ENGLISH so the device
        // locale cannot change them; if two constants lowercase to the same key, the later one
        // wins.
        final Map<String, T> lowercaseToConstant = new HashMap<String, T>();
        for (Object constant : rawType.getEnumConstants()) {
            lowercaseToConstant.put(toLowercaseName(constant), (T) constant);
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    // Writing uses the same lowercased toString as the table, so a written value
                    // reads back to the same constant.
                    out.value(toLowercaseName(value));
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                // The lookup is exact, so a JSON string with an uppercase letter or extra spaces
                // finds no key and reads as null.
                return lowercaseToConstant.get(reader.nextString());
            }
        };
    }

    private String toLowercaseName(Object o) {
        return o.toString().toLowerCase(Locale.ENGLISH);
    }

}
