/*
 * Lists the marker kinds and maps each one to a localized label, a drawable and an integer code
 * from 1 to 5. fromInt and toInt are inverse for all five constants.
 */
package com.galvovel.izurvive.model;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;

public enum AnnotationType {
    PLAYER, TENT, VEHICLE, MEETING,HOUSE;

    public String getName() {

        switch (this) {
            case TENT:
                return App.getContext().getString(R.string.marker_type_tent);
            case VEHICLE:
                return App.getContext().getString(R.string.marker_type_vehicle);
            case PLAYER:
                return App.getContext().getString(R.string.marker_type_player);
            case MEETING:
                return App.getContext().getString(R.string.marker_type_meeting);
            case HOUSE:
                return App.getContext().getString(R.string.marker_type_house);
        }

        // No constant reaches this line; it exists because the switch has no default branch.
        return "";
    }

    public int getDrawableId() {
        switch (this) {
            case TENT:
                return R.drawable.annotation_tent;
            case VEHICLE:
                return R.drawable.annotation_vehicle;
            case PLAYER:
                return R.drawable.annotation_player;
            case MEETING:
                return R.drawable.annotation_meeting;
            case HOUSE:
                return R.drawable.annotation_house;
            default:
                return R.drawable.annotation_meeting;
        }
    }

    /**
     * Unknown codes fall back to PLAYER, so both 0 and 6 decode as PLAYER.
     */
    public static AnnotationType fromInt(int type) {
        switch (type) {
            case 1:
                return PLAYER;
            case 2:
                return TENT;
            case 3:
                return VEHICLE;
            case 4:
                return MEETING;
            case 5:
                return HOUSE;
            default:
                return PLAYER;
        }
    }

    /**
     * A null type throws NullPointerException when the switch is entered.
     */
    public static int toInt(AnnotationType type) {
        switch (type) {
            case PLAYER:
                return 1;
            case TENT:
                return 2;
            case VEHICLE:
                return 3;
            case MEETING:
                return 4;
            case HOUSE:
                return 5;
        }
        return 1;
    }
}
