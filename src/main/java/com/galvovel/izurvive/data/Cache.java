/*
 * Holds the in-memory groups and map markers, loaded through DataSQLHelper on the first
 * getInstance call. Group changes are written to the database at once, while marker changes stay
 * in memory until saveAnnotations rewrites the table. Markers are matched by equals on Annotation
 * and Group, but color and visibility updates find the group by name.
 */
package com.galvovel.izurvive.data;

import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class Cache {
    private static Cache instance = new Cache();
    /**
     * True means not yet loaded; getInstance flips it on its first call.
     */
    private static boolean initialized = true;

    public static Cache getInstance() {
        if (initialized) {
            // Cleared before loading because loadAnnotations calls getInstance again to resolve
            // group names; with the flag already false that nested call returns at once, and
            // groups, loaded on the line before, are already in place for the lookup.
            initialized = false;

            dbHelper = new DataSQLHelper(App.getContext());
            groups = dbHelper.loadGroups();
            annotations = dbHelper.loadAnnotations();
        }

        return instance;
    }

    /**
     * Only set inside getInstance, so methods that use it need getInstance to have run first.
     */
    private static DataSQLHelper dbHelper;

    private static List<Group> groups = new ArrayList<>();
    private static Set<Annotation> annotations = new HashSet<>();

    /**
     * Set by a marker reload while its requests run (lock), and cleared when the last of them has
     * answered or failed (unlock), so a reload never stays locked.
     */
    private static boolean locked = false;

    public Cache() {

    }

    public synchronized void saveAnnotations() {
        Timber.d("Save Annotation Size: %s", annotations.size());
        dbHelper.saveAnnotations(annotations);
    }

    public synchronized void addAnnotations(Group group, Set<Annotation> newAnnotations) {
        annotations.addAll(newAnnotations);
    }

    /**
     * Replaces the group's markers (on every map) with the given ones; markers of other groups
     * stay.
     */
    public synchronized void setGroupAnnotations(Group group, Set<Annotation> newAnnotations) {
        // Matches are gathered first and removed after the loop, since removing from the set while
        // iterating it would throw ConcurrentModificationException.
        Set<Annotation> removed = new HashSet<>();
        for (Annotation annotation : annotations) {
            if (group.equals(annotation.getGroup())) {
                removed.add(annotation);
            }
        }

        annotations.removeAll(removed);
        annotations.addAll(newAnnotations);
    }

    public synchronized boolean isUnlocked() {
        return !locked;
    }

    public synchronized void lock() {
        locked = true;
    }

    public synchronized void unlock() {
        locked = false;
    }

    public void clearAnnotations() {
        annotations.clear();
    }

    public void putAnnotation(Annotation annotation) {
        // HashSet.add keeps an existing equal element, so removing first makes the passed object,
        // with its current fields, the one stored.
        annotations.remove(annotation);
        annotations.add(annotation);
    }

    public void removeAnnotation(Annotation annotation) {
        annotations.remove(annotation);
    }

    public void replaceAnnotation(Annotation annotation) {
        annotations.remove(annotation);
        annotations.add(annotation);
    }

    public Group getGroupByName(String name) {
        // Returns the first group whose name equals the argument, or null when none does; a cached
        // group with a null name makes this equals call throw.
        for (Group g : Cache.getInstance().getGroups()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    public boolean hasGroups() {
        return (groups.size() > 0);
    }

    public void addGroup(Group g) {
        if (g.getColor() == null) {
            // Math.random() is in [0, 1), so with n colors the index always falls in 0..n-1.
            g.setColor(GroupColor.values()[(int)(Math.random() * GroupColor.values().length)]);
        }

        // Written to the database before the list, so both hold the group.
        dbHelper.insertGroup(g);
        groups.add(g);
    }

    public void removeGroup(Group g) {
        // The group's markers leave memory only; their rows stay until the next saveAnnotations
        // rewrites the table.
        dbHelper.deleteGroup(g);
        groups.remove(g);

        Set<Annotation> removed = new HashSet<>();
        for (Annotation annotation : annotations) {
            if (g.equals(annotation.getGroup())) {
                removed.add(annotation);
            }
        }

        annotations.removeAll(removed);
    }

    public void setGroupColor(Group g, GroupColor color) {
        // Matched by name rather than equals, and the cached instance is the one changed and
        // written; with no match nothing happens.
        for (Group group : groups) {
            if (group.getName().equals(g.getName())) {
                group.setColor(color);
                dbHelper.updateGroupColor(group);
                break;
            }
        }
    }

    public void setGroupVisible(Group g, boolean visible) {
        for (Group group : groups) {
            if (group.getName().equals(g.getName())) {
                group.setVisible(visible);
                dbHelper.updateGroupVisibility(group);
                break;
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers' edits reach the cache but not the
     * database.
     */
    public List<Group> getGroups() {
        return groups;
    }

    public Set<Annotation> getAnnotations() {
        return annotations;
    }
}
