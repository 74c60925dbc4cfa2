/*
 * Holds one user marker: its name, owner, map position, group, map identifier, type and skin.
 * Lookup helpers turn the skin and group colour into a drawable resource id. Visibility comes from
 * the group, and the drawable helpers need both the group and its colour to be set.
 */
package com.galvovel.izurvive.model;

import android.content.Context;

import com.galvovel.izurvive.activity.App;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

/**
 * Map marker. equals and hashCode use only group, mapIdentifier, name, owner and type. Coordinate and
 * skinType are left out, so moving a marker or changing its skin keeps it equal to the stored
 * copy.
 */
public class Annotation implements Serializable {
    private String name;

    private String owner;

    private GeoPoint coordinate;

    private Group group;

    private String mapIdentifier;

    private AnnotationType type;
    private SkinType skinType;

    /**
     * New markers default to SkinType.DEFAULT; the three-argument constructor runs this first and
     * then overwrites it with the given skin.
     */
    public Annotation() {
        this.skinType = SkinType.DEFAULT;
    }

    public Annotation(AnnotationType type, Group group, SkinType skinType) {
        this();
        this.type = type;
        this.group = group;
        this.skinType = skinType;
    }

    /**
     * Calls equals on the current username, so a null owner yields false as long as the username
     * itself is not null.
     */
    public boolean isOwner() {
        return App.getUsername().equals(owner);
    }

    /**
     * Both name getters return the stored name unchanged.
     */
    public String getDisplayingName() {
        return name;
    }

    public String getPublishingName() {
        return name;
    }

    /**
     * A marker without a group is treated as hidden.
     */
    public boolean isVisible() {
        if (group != null) {
            return group.isVisible();
        }
        return false;
    }

    public boolean userHasRights() {
        return true;
    }

    /**
     * Builds a resource name of the form marker_skin_<skin id>_<colour id>, for example ending in
     * _red for GroupColor.RED, and looks it up among the drawables. getIdentifier returns 0 when
     * no such drawable exists. A group made with the two-argument Group constructor has no colour
     * and would fail here.
     */
    public int getDrawableIdentifier(Context context) {
        String drawableIdentifier = "marker_skin_" + skinType.getDrawableIdentifier() + "_" + group.getColor().getIdentifier();
        return context.getResources().getIdentifier(drawableIdentifier, "drawable", context.getPackageName());
    }

    /**
     * Same lookup as getDrawableIdentifier, but falls back to the application context when null is
     * passed.
     */
    public int getIconDrawableIdentifier(Context context) {
        if (context == null) {
            context = App.getContext();
        }
        String drawableIdentifier = "marker_skin_" + skinType.getDrawableIdentifier() + "_" + group.getColor().getIdentifier();
        return context.getResources().getIdentifier(drawableIdentifier, "drawable", context.getPackageName());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, with null counting as 0, so equal
        // annotations always get equal hashes.
        int prime = 31;
        int result = 1;
        result = prime * result + (group == null ? 0 : group.hashCode());
        result = prime * result + (mapIdentifier == null ? 0 : mapIdentifier.hashCode());
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (owner == null ? 0 : owner.hashCode());
        result = prime * result + (type == null ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Annotation other = (Annotation) obj;
        // Group equality looks only at the group's name and password.
        if (group == null) {
            if (other.group != null) {
                return false;
            }
        } else if (!group.equals(other.group)) {
            return false;
        }
        if (mapIdentifier == null) {
            if (other.mapIdentifier != null) {
                return false;
            }
        } else if (!mapIdentifier.equals(other.mapIdentifier)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (owner == null) {
            if (other.owner != null) {
                return false;
            }
        } else if (!owner.equals(other.owner)) {
            return false;
        }
        // Enum constants are singletons, so comparing identity is enough.
        if (type != other.type) {
            return false;
        }
        return true;
    }

    /**
     * Example: 52520000 microdegrees becomes 52.52 degrees.
     */
    public static double microDegreesToDegrees(int microdegrees) {
        return microdegrees / 1E6d;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getMapIdentifier() {
        return mapIdentifier;
    }

    public void setMapIdentifier(String mapIdentifier) {
        this.mapIdentifier = mapIdentifier;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public SkinType getSkinType() {
        return skinType;
    }

    public void setSkinType(SkinType skinType) {
        this.skinType = skinType;
    }
}
