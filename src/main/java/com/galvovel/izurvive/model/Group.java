/*
 * Describes a shared marker group: a name and password that identify it, plus a display colour and
 * a visibility flag that Annotation reads. equals and hashCode use only the name and password.
 * Changing the colour or visibility therefore keeps a group equal to its stored copy, and keeps
 * the annotations in it equal too.
 */
package com.galvovel.izurvive.model;

import java.io.Serializable;

public class Group implements Serializable {
    /**
     * Leaves every field unset: visible is false and the colour is null.
     */
    public Group() {
    }

    /**
     * Sets no colour and starts the group visible. Annotation's drawable lookups need a colour, so
     * one must be set before they are used.
     */
    public Group(String name, String password) {
        this(name, password, null, true);
    }

    public Group(String name, String password, GroupColor color, boolean visible) {
        this.name = name;
        this.password = password;
        this.color = color;
        this.visible = visible;
    }

    private String name;

    private String password;

    private GroupColor color;

    private boolean visible;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (name == null ? 0 : name.hashCode());
        result = prime * result + (password == null ? 0 : password.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Group other = (Group) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (password == null) {
            if (other.password != null)
                return false;
        } else if (!password.equals(other.password))
            return false;
        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public GroupColor getColor() {
        return color;
    }

    public void setColor(GroupColor color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
