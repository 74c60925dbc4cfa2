/*
 * Decides when to show shop promotions, keeping its state in default shared preferences through
 * RxSharedPreferences. It offers a banner once per pack id, a purchase nudge at most every 31 days
 * to users with no purchased pack, and a badge that stays visible until the current pack id is
 * marked seen. Each check pairs with a mark call that records the showing, so callers should mark
 * after displaying. Purchase state comes from the shared PackManager.
 */
package com.galvovel.izurvive.data;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.model.SkinPack;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func2;

public class ShopMarketingManager {
    /**
     * 31 days in milliseconds is 2,678,400,000.
     */
    private final static long nudgeIntervalMillis = TimeUnit.DAYS.toMillis(31);

    /**
     * The pack id to promote. A null or empty id turns off both the banner and the badge.
     */
    private String packId;
    private PackManager packManager;
    private List<SkinPack> packs;
    private RxSharedPreferences preferences;

    public ShopMarketingManager(PackManager packManager, List<SkinPack> packs, String playStorePackId) {
        this.packManager = packManager;
        this.packs = packs;
        this.packId = playStorePackId;
        this.preferences = RxSharedPreferences.create(PreferenceManager.getDefaultSharedPreferences(App.getContext()));
    }

    /**
     * Returns null when the id is empty, when its banner was the last one marked shown, or when no
     * pack in the list has that id.
     */
    public SkinPack getBannerPack() {
        if (TextUtils.isEmpty(packId)) {
            return null;
        }

        // Only offer the pack if its banner hasn't been shown yet
        Preference<String> pref = preferences.getString("shop_marketing_last_pack_banner");
        if (!packId.equals(pref.get())) {
            for (SkinPack pack : packs) {
                if (pack.getId().equals(packId)) {
                    return pack;
                }
            }
        }

        return null;
    }

    public void markBannerShown() {
        preferences.getString("shop_marketing_last_pack_banner").set(packId);
    }

    /**
     * With the last showing at time T, this is false at T+30 days and true at T+32 days. The
     * default of 0 makes the nudge due at once for a user with no purchases.
     */
    public boolean shouldShowNudge() {
        boolean hasPurchases = packManager.hasPurchasedPack();
        long lastShown = preferences.getLong("shop_marketing_last_nudge_shown", 0L).get();
        return !hasPurchases && System.currentTimeMillis() > lastShown + nudgeIntervalMillis;
    }

    public void markNudgeShown() {
        preferences.getLong("shop_marketing_last_nudge_shown").set(System.currentTimeMillis());
    }

    /**
     * packId is a single fixed value, so emissions follow the stored badge key. After
     * markBadgeSeen stores the same id, the stream emits false.
     */
    public Observable<Boolean> observeBadgeVisible() {
        Preference<String> pref = preferences.getString("shop_marketing_last_pack_badge");

        return Observable.combineLatest(
            Observable.just(packId),
            pref.asObservable(),
            new Func2<String, String, Boolean>() {
                @Override
                public Boolean call(String packId, String lastSeenPackId) {
                    return !TextUtils.isEmpty(packId) && !packId.equals(lastSeenPackId);
                }
            }
        );
    }

    public void markBadgeSeen() {
        // Stores the current id, so a different pack id later makes the badge visible again.
        preferences.getString("shop_marketing_last_pack_badge").set(packId);
    }

    public String getPackId() {
        return this.packId;
    }
}
