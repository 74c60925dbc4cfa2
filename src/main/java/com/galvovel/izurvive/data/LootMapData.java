/*
 * A plain holder. The getters return the very maps it was built with, so changes made through them
 * or by the constructor's caller are seen by every user of this object.
 */
package com.galvovel.izurvive.data;

import com.galvovel.izurvive.model.LootCategory;
import com.galvovel.izurvive.model.LootItem;
import com.galvovel.izurvive.model.LootType;
import com.galvovel.izurvive.model.Map;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The loot of one map as LootMapHelper reads it: the items grouped by loot type, and for each
 * category the types that occur in it. The empty constructor gives no map and no loot.
 */
public class LootMapData {
    private Map map;
    private HashMap<LootType, List<LootItem>> itemsByType;
    private HashMap<LootCategory, Set<LootType>> typesByCategory;

    public LootMapData() {
        // Fresh empty maps rather than null let callers iterate at once, and looking up any type
        // or category then gives null.
        this(null, new HashMap<LootType, List<LootItem>>(), new HashMap<LootCategory, Set<LootType>>());
    }

    public LootMapData(Map map, HashMap<LootType, List<LootItem>> itemsByType, HashMap<LootCategory, Set<LootType>> typesByCategory) {
        this.map = map;
        this.itemsByType = itemsByType;
        this.typesByCategory = typesByCategory;
    }

    public HashMap<LootType, List<LootItem>> getItemsByType() {
        return itemsByType;
    }

    public HashMap<LootCategory, Set<LootType>> getLootTypesByCategory() {
        return typesByCategory;
    }
}
