/*
 * A named place on the map, with English and Russian names, a coordinate and alternative spellings
 * used for searching.
 */
package com.galvovel.izurvive.model;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class Location implements Serializable {
    private String nameEN;

    private String nameRU;

    private List<String> spellings;

    private GeoPoint coordinate;

    public Location() {

    }

    public Location(String nameEN, String nameRU, List<String> spellings, GeoPoint coordinate) {
        this.nameEN = nameEN;
        this.nameRU = nameRU;
        this.spellings = spellings;
        this.coordinate = coordinate;
    }

    /**
     * Treats the query as a case-insensitive regular expression and returns true at the first
     * spelling that contains a match; for example, FIELD finds Northfield. A null spelling list
     * gives false. Regex characters such as a dot keep their special meaning, and an invalid
     * pattern throws PatternSyntaxException. The pattern is compiled again for every spelling.
     */
    public boolean filter(String query) {
        if (this.spellings != null) {
            for (String spelling : spellings) {
                if (Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(spelling).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getNameEN() {
        return nameEN;
    }

    public void setNameEN(String nameEN) {
        this.nameEN = nameEN;
    }
    public String getNameRU() {
        return nameRU;
    }

    public void setNameRU(String nameRU) {
        this.nameRU = nameRU;
    }
    public List<String> getSpellings() {
        return spellings;
    }

    public void setSpellings(List<String> spellings) {
        this.spellings = spellings;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }
}
