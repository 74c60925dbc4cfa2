/*
 * Checks the data layer without any screen. LootMapHelper and MapManagement read the CSA assets,
 * Cache writes groups and markers that a separate DataSQLHelper reads back, and Map compares a
 * written file's MD5 with a remote hash. Because Cache keeps its database helper in a static,
 * reopenCache runs before each test to bind it to this test's application. The marker test also
 * calls reopenCache partway through to act out an app restart.
 */
package com.galvovel.izurvive.data;

import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.model.Location;
import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootItem;
import com.galvovel.izurvive.model.LootType;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.model.SkinType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.galvovel.izurvive.TestHost.md5;
import static com.galvovel.izurvive.TestHost.reopenCache;

/**
 * The rules of the layer below the screens: loot and location assets, the marker store, the map hash check.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    @Before
    public void freshCache() throws Exception {
        // Cache keeps its database helper statically; each test has its own application and files.
        reopenCache();
    }

    @Test
    public void lootAssetIsGroupedByTypeAndCategory() throws Exception {
        // The CSA loot asset is parsed into two indexes: each category to the types in it, and
        // each type to its items.
        LootMapData data = LootMapHelper.readLootMapData(App.getContext(), MapManagement.findMapByUid("CSA"));

        Set<LootType> military = data.getLootTypesByCategory().get(LootCategory.MILITARY);
        assertTrue(military.contains(LootType.MILITARY_HIGH));
        assertTrue(military.contains(LootType.BARRACK));
        List<LootItem> high = data.getItemsByType().get(LootType.MILITARY_HIGH);
        assertEquals(2, high.size());
        // The coordinates are compared within 1e-6, so both the item order and the values must
        // come straight from the asset.
        assertEquals(-47.422141, high.get(0).getCoordinate().getLatitude(), 1e-6);
        assertEquals(94.5, high.get(0).getCoordinate().getLongitude(), 1e-6);
    }

    @Test
    public void locationsAssetIsReadWithNamesAndSpellings() {
        List<Location> locations = MapManagement.findMapByUid("CSA").getLocations();

        // Index 0 is the first entry in the asset's order; getSpellings holds alternative
        // spellings alongside the English name.
        Location harbor = locations.get(0);
        assertEquals("Harbor", harbor.getNameEN());
        assertTrue(harbor.getSpellings().contains("harbour"));
    }

    @Test
    public void groupsAndMarkersSurviveTheDatabase() throws Exception {
        // Cache is the singleton that reopenCache bound to this test's database.
        Cache cache = Cache.getInstance();
        Group group = new Group("friends", "secret", GroupColor.values()[1], true);
        cache.addGroup(group);
        Annotation marker = new Annotation(AnnotationType.values()[2], group, new SkinType(0));
        marker.setName("camp");
        marker.setOwner("me");
        marker.setMapIdentifier("CSA");
        marker.setCoordinate(new GeoPoint(12.5, -40.25));
        cache.putAnnotation(marker);
        cache.saveAnnotations();

        // Reading through a new DataSQLHelper rather than Cache shows that the group and the
        // marker reached the database, not just Cache's memory.
        DataSQLHelper helper = new DataSQLHelper(App.getContext());
        List<Group> groups = helper.loadGroups();
        assertEquals(Collections.singletonList(group), groups);
        // The colour and coordinate checks cover fields that the list and set equality might not
        // compare.
        assertEquals(GroupColor.values()[1], groups.get(0).getColor());
        Set<Annotation> stored = helper.loadAnnotations();
        assertEquals(Collections.singleton(marker), stored);
        Annotation read = stored.iterator().next();
        assertEquals(12.5, read.getCoordinate().getLatitude(), 1e-6);
        assertEquals(-40.25, read.getCoordinate().getLongitude(), 1e-6);
        assertEquals(group, read.getGroup());

        // A reload replaces only that group's markers.
        cache.setGroupAnnotations(group, Collections.<Annotation>emptySet());
        // Replacing the group's markers with an empty set leaves Cache with no markers, since
        // marker was the only one.
        assertTrue(cache.getAnnotations().isEmpty());

        // A group left before its markers were saved again: on the next start they load without a
        // group, and saving or leaving another group keeps the markers of the others.
        Group other = new Group("others", "pw", GroupColor.values()[2], true);
        cache.addGroup(other);
        Annotation tent = new Annotation(AnnotationType.values()[1], other, new SkinType(0));
        tent.setName("tent");
        tent.setMapIdentifier("CSA");
        tent.setCoordinate(new GeoPoint(1, 2));
        // marker still points at group. Both markers are saved, and then the group's row is
        // deleted directly through the helper, leaving marker's row with no group.
        cache.putAnnotation(marker);
        cache.putAnnotation(tent);
        cache.saveAnnotations();
        helper.deleteGroup(group);
        // reopenCache acts as the restart; the save that follows must drop the group-less marker
        // and keep tent, so exactly tent is stored.
        reopenCache();
        Cache.getInstance().saveAnnotations();
        assertEquals(Collections.singleton(tent), helper.loadAnnotations());
        // Removing the other group leaves Cache without the groups this test added.
        Cache.getInstance().removeGroup(other);
    }

    @Test
    public void mapFileMustMatchTheRemoteHash() throws Exception {
        // DTO's file is written by hand with bytes that are not tiles; isLatestVersion looks only
        // at the MD5 of the content.
        Map map = MapManagement.findMapByUid("DTO");
        File file = map.getFile();
        file.getParentFile().mkdirs();
        byte[] content = "not really tiles".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        String md5 = md5(content);

        // Without a remote hash there is nothing to compare.
        assertTrue(map.isLatestVersion(true));
        // A matching remote hash also passes, and the check leaves a local hash filled in.
        map.setHashRemote(md5);
        assertTrue(map.isLatestVersion(true));
        assertNotNull(map.getHashLocal());
        // With the stored local hash cleared, a remote hash that differs from the file's MD5 must
        // make the file count as outdated.
        map.setHashLocal(null);
        map.setHashRemote("0123456789abcdef0123456789abcdef");
        assertFalse(map.isLatestVersion(true));
    }
}
