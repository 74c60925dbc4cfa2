/*
 * Holds the in-memory list of skin packs with their purchase state and publishes it through a
 * relay that replays the latest list. The constructor seeds each pack's purchased flag from
 * PackPurchaseCache. setPurchased writes a change back to that cache, swaps in a new SkinPack and
 * pushes a fresh copy of the list, so observers get a new list instance on each change. A separate
 * string key/value map has its own relay, which observeValue reads by key. Derived streams such as
 * observePack and observeAnyPurchased are all mapped from the packs relay.
 */
package com.galvovel.izurvive.data;

import com.galvovel.izurvive.model.SkinPack;
import com.jakewharton.rxrelay.BehaviorRelay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class PackManager {
    /**
     * The persisted purchase store. It is read once per pack at construction and written on each
     * actual purchase change.
     */
    private PackPurchaseCache purchaseCache;
    /**
     * Working list whose entries are replaced, never mutated, when purchase state changes.
     */
    private List<SkinPack> packs = new ArrayList<>();
    private BehaviorRelay<List<SkinPack>> packsRelay;
    private BehaviorRelay<HashMap<String, String>> valuesRelay;
    private HashMap<String, String> values = new HashMap<>();

    public PackManager(List<SkinPack> packs) {
        purchaseCache = new PackPurchaseCache();

        for (SkinPack pack : packs) {
            boolean isPurchased = purchaseCache.isPurchased(pack);
            this.packs.add(new SkinPack(pack, isPurchased));
        }

        // The relay receives a copy, so later edits to packs do not alter the list already
        // emitted.
        packsRelay = BehaviorRelay.create(new ArrayList<>(this.packs));
        valuesRelay = BehaviorRelay.create(new HashMap<String, String>());
    }

    public Observable<List<SkinPack>> observePacks() {
        return packsRelay.asObservable();
    }

    /**
     * Emits true once any pack is purchased. distinctUntilChanged suppresses repeats, so a second
     * purchase after the first emits nothing new.
     */
    public Observable<Boolean> observeAnyPurchased() {
        return packsRelay.asObservable().map(new Func1<List<SkinPack>, Boolean>() {
            @Override
            public Boolean call(List<SkinPack> packs) {
                for (SkinPack pack : packs) {
                    if (pack.isPurchased()) {
                        return true;
                    }
                }

                return false;
            }
        }).distinctUntilChanged();
    }

    /**
     * Synchronous check of the working list, using the same rule as observeAnyPurchased.
     */
    public boolean hasPurchasedPack() {
        for (SkinPack pack : packs) {
            if (pack.isPurchased()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Emits null when no pack has this id. It re-emits on every list change, even if this pack did
     * not change.
     */
    public Observable<SkinPack> observePack(final String id) {
        return packsRelay.asObservable().map(new Func1<List<SkinPack>, SkinPack>() {
            @Override
            public SkinPack call(List<SkinPack> packs) {
                for (SkinPack pack : packs) {
                    if (pack.getId().equals(id)) {
                        return pack;
                    }
                }
                return null;
            }
        });
    }

    /**
     * Emits null until the key has been set, and re-evaluates on each change to the values map.
     */
    public Observable<String> observeValue(final String key) {
        return valuesRelay.asObservable().map(new Func1<HashMap<String, String>, String>() {
            @Override
            public String call(HashMap<String, String> stringStringHashMap) {
                return stringStringHashMap.get(key);
            }
        });
    }

    public void setPurchased(SkinPack pack, boolean newPurchased) {
        // Found with indexOf, so the argument must equal a pack in the list; an unknown pack is
        // ignored.
        int idx = packs.indexOf(pack);
        if (idx != -1) {
            SkinPack oldPack = packs.get(idx);
            // An unchanged state causes no cache write and no emission. Otherwise the cache is
            // updated first, then the list, then the relay.
            if (oldPack.isPurchased() != newPurchased) {
                purchaseCache.savePurchase(pack, newPurchased);
                packs.set(idx, new SkinPack(oldPack, newPurchased));
                List<SkinPack> newPacks = new ArrayList<>(packs);
                packsRelay.call(newPacks);
            }
        }
    }

    public void setValue(String key, String value) {
        String oldValue = values.get(key);
        // value must not be null, since equals is called on it. An equal value skips the emission.
        if (!value.equals(oldValue)) {
            values.put(key, value);
            // The same mutable map instance is emitted on every change.
            valuesRelay.call(values);
        }
    }

    public List<SkinPack> getPacks() {
        // Returns the live working list.
        return packs;
    }

    public boolean hasPacks() {
        return !packs.isEmpty();
    }
}
