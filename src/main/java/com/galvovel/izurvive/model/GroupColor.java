/*
 * Fixed palette for groups. Each constant holds a main ARGB colour and a darker one, parsed once
 * from hex when the enum is initialized, plus the lowercase identifier that Annotation puts into
 * marker drawable names.
 */
package com.galvovel.izurvive.model;

import android.graphics.Color;

public enum GroupColor {
    GREEN("#4CAF50", "#388E3C", "green"),
    RED("#F44336", "#D32F2F", "red"),
    BLUE("#2196F3", "#1976D2", "blue"),
    GREY("#9E9E9E", "#616161", "grey"),
    YELLOW("#FFEB3B", "#FBC02D", "yellow"),
    ORANGE("#FF9800", "#F57C00", "orange");

    private int colorCode;
    private int darkColorCode;
    private String identifier;

    private GroupColor(String colorCode, String darkColorCode, String identifier) {
        this.colorCode = Color.parseColor(colorCode);
        this.darkColorCode = Color.parseColor(darkColorCode);
        this.identifier = identifier;
    }

    public int getColorCode() {
        return colorCode;
    }

    public int getDarkColorCode() {
        return darkColorCode;
    }

    public String getIdentifier() {
        return identifier;
    }


    /**
     * Only RED and BLUE count as dark; every other constant returns false.
     */
    public boolean isDarkColor() {
        switch (this) {
            case GREEN:
            case ORANGE:
            case YELLOW:
            case GREY:
                return false;
        }
        return true;
    }
}
