/*
 * Stores groups and map markers in a local SQLite database with two tables, groups and annotation,
 * and maps rows to Group and Annotation objects by column position. Enum fields are stored as
 * ordinals, and a marker refers to its group by name in the groupx column. loadAnnotations
 * resolves those names through Cache, so Cache's groups must be loaded before markers are read.
 */
package com.galvovel.izurvive.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.model.SkinType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.GeoPoint;

public class DataSQLHelper extends SQLiteOpenHelper {

    /**
     * Opening an existing version-1 database with this value makes onUpgrade recreate the
     * annotation table.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "data.db";

    public DataSQLHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: the load methods read by index, e.g. index 2 of groups is color
        // and index 3 is used.
        db.execSQL(
                "create table groups ( name TEXT, password TEXT, color INTEGER, used INTEGER);");

        db.execSQL(
                "create table annotation ( name TEXT, lat REAL, long REAL, type INTEGER, skin INTEGER, owner TEXT, groupx TEXT, map TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1-to-2 step is handled: stored markers are dropped and the table is recreated
        // with the onCreate schema, while groups is kept as it is.
        if (oldVersion == 1 && newVersion >= 2) {
            db.delete("annotation", null, null);
            db.execSQL("DROP TABLE IF EXISTS annotation");
            db.execSQL(
                "create table annotation ( name TEXT, lat REAL, long REAL, type INTEGER, skin INTEGER, owner TEXT, groupx TEXT, map TEXT);");
        }
    }

    /**
     * Getting the content of GROUPS table
     */
    public List<Group> loadGroups() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Null arguments select every row and all columns in table order, which the indexes read
        // below depend on.
        Cursor crs = db.query("groups", null, null, null, null, null, null);

        List<Group> groups = new ArrayList<>();

        while (crs.moveToNext()) {
            Group g = new Group();
            g.setName(crs.getString(0));
            g.setPassword(crs.getString(1));
            // The stored ordinal indexes GroupColor.values(), so reordering that enum changes each
            // saved group's color, and an out-of-range value throws.
            g.setColor(GroupColor.values()[crs.getInt(2)]);
            // Any non-zero value counts as visible.
            g.setVisible(crs.getInt(3) != 0);
            groups.add(g);
        }

        crs.close();
        return groups;
    }

    /**
     * Insert a new group to the table GROUPS
     */
    public void insertGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", group.getName());
        values.put("password", group.getPassword());
        // A null color throws here; Cache.addGroup assigns one before calling.
        values.put("color", group.getColor().ordinal());
        values.put("used", group.isVisible() ? 1 : 0);

        db.insert("groups", null, values);
    }

    /**
     * Delete the group from the groups database
     */
    public void deleteGroup(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Groups are keyed by name, so every row with that name is removed.
        db.delete("groups", "name = ?", new String[] { group.getName() });
    }

    /**
     * Update the color of the group. Every group has its own color that is stored here.
     */
    public void updateGroupColor(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("color", group.getColor().ordinal());

        // Changes every row with a matching name; with no match the table is unchanged.
        db.update("groups", values, "name = ?", new String[] { group.getName() });
    }

    /**
     * The visibility defines whether a group is used
     */
    public void updateGroupVisibility(Group group) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("used", group.isVisible() ? 1 : 0);

        db.update("groups", values, "name = ?", new String[] { group.getName() });
    }

    /**
     * Load the annotations
     */
    public Set<Annotation> loadAnnotations() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor crs = db.query("annotation", null, null, null, null, null, null);

        Set<Annotation> annotations = new HashSet<>();

        while (crs.moveToNext()) {
            Annotation annotation = new Annotation();
            annotation.setName(crs.getString(0));
            // Column 1 is latitude and column 2 longitude, passed to GeoPoint in that order.
            annotation.setCoordinate(new GeoPoint(crs.getDouble(1),crs.getDouble(2)));
            // As with group color, type is an ordinal into AnnotationType.values() and skin an id.
            annotation.setType(AnnotationType.values()[crs.getInt(3)]);
            annotation.setSkinType(new SkinType(crs.getInt(4)));
            annotation.setOwner(crs.getString(5));
            String groupName = crs.getString(6);
            // An unknown group name gives a null group, which saveAnnotations skips, so such
            // markers are dropped on the next save.
            Group g = Cache.getInstance().getGroupByName(groupName);
            annotation.setGroup(g);
            annotation.setMapIdentifier(crs.getString(7));
            annotations.add(annotation);
        }

        crs.close();
        return annotations;
    }

    public void saveAnnotations(Set<Annotation> annotations) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The whole table is cleared and rewritten. Annotations whose map or group is null are
        // skipped, so they are not kept.
        db.delete("annotation", null, null);

        // Rows are inserted one by one without a transaction, each insert committing on its own.
        for (Annotation annotation : annotations) {
            if (annotation.getMapIdentifier() == null || annotation.getGroup() == null) {
                continue;
            }

            ContentValues values = new ContentValues();
            values.put("name", annotation.getName());
            // Coordinates come from the point's E6 values through
            // Annotation.microDegreesToDegrees; loadAnnotations reads these columns back into a
            // GeoPoint.
            values.put("lat", Annotation.microDegreesToDegrees(annotation.getCoordinate().getLatitudeE6()));
            values.put("long", Annotation.microDegreesToDegrees(annotation.getCoordinate().getLongitudeE6()));
            // Type goes in as its ordinal and skin as its id, the inverse of what loadAnnotations
            // reads.
            values.put("type", annotation.getType().ordinal());
            values.put("skin", annotation.getSkinType().getId());
            values.put("owner", annotation.getOwner());
            // The group is stored by name only, which loadAnnotations turns back into a group
            // through Cache.
            values.put("groupx", annotation.getGroup().getName());
            values.put("map", annotation.getMapIdentifier());
            db.insert("annotation", null, values);
        }
    }
}
