/*
 * Drives the shop end to end: MainActivity is built, the drawer's shop entry opens ShopFragment,
 * the first pack card starts ShopPackDetailActivity, and its purchase button is tapped against
 * StoreBillingService. Each test begins with external storage mounted, the billing state reset and
 * the CSA map current. The @After clears the current map, because MapManagement keeps it in a
 * static. Ads are read from MainActivity's private interstitial field and, while the map shows,
 * from its banner. Store answers arrive off the main thread, so waitFor alternates short sleeps
 * with looper idling until a condition holds.
 */
package com.galvovel.izurvive.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.Screenshots;
import com.galvovel.izurvive.TestHost;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.PackFactory;
import com.galvovel.izurvive.data.PackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.galvovel.izurvive.TestHost.idle;
import static com.galvovel.izurvive.TestHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop through its screens: the drawer's shop entry, the pack list, the pack's detail and a purchase attempt
 * against the unpaid store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopTest {

    /**
     * Storage is marked mounted before anything reads map files. The billing state is reset so
     * that a purchase recorded by an earlier test cannot carry over into this one.
     */
    @Before
    public void unpaidStoreAndACurrentMap() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoreBillingService.resetForTest();
        // Ads are for users with a map; its file is not there, so the map screen draws none.
        MapManagement.setCurrentMap(MapManagement.findMapByUid("CSA"));
    }

    /**
     * The current map lives in a static that outlives the test's application, so clearing it keeps
     * the next test from starting with CSA already chosen.
     */
    @After
    public void noCurrentMap() {
        MapManagement.setCurrentMap(null);
    }

    @Test
    public void unpaidShopShowsPriceAndAPurchaseAttemptChangesNothing() throws Exception {
        // setup() takes the activity through create, start and resume; idle() then drains the main
        // looper so that work the activity posted has run before the first check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // With nothing purchased the interstitial exists, so this is true; the owned-pack test
        // uses the same helper to prove the opposite.
        assertTrue(adsShown(main));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The shop menu item carries a TextView as its action view; it shows the new-pack text
        // until the shop is opened.
        TextView badge = (TextView) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.nav_shop));
        assertEquals(main.getString(R.string.text_shop_new_pack_badge), badge.getText().toString());

        View card = openShop(main);
        // Opening the shop clears the badge, so the same view now holds an empty string.
        assertEquals("", badge.getText().toString());
        assertEquals(main.getString(R.string.title_shop_ad_removal_pack),
                ((TextView) card.findViewById(R.id.pack_title_textview)).getText().toString());
        // An unowned pack shows the promoted marker and hides the unlocked one; the owned-pack
        // test asserts the reverse pair.
        assertEquals(View.VISIBLE, card.findViewById(R.id.pack_promoted_view).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.pack_unlocked_view).getVisibility());
        Screenshots.save(main, "shop");

        ShopPackDetailActivity detail = openDetail(main, card);
        Button buy = detail.findViewById(R.id.purchase_button);
        assertEquals(main.getString(R.string.text_shop_ad_removal_pack_description),
                ((TextView) detail.findViewById(R.id.pack_description_textview)).getText().toString());
        // The button text is the unlock format string filled with the price the billing service
        // reports, "$0.99" here, and the button stays enabled because nothing is owned.
        assertEquals(main.getString(R.string.text_shop_pack_unlock_for, "$0.99"), buy.getText().toString());
        assertTrue(buy.isEnabled());
        Screenshots.save(detail, "shop_detail");

        // The click hands off to the billing service, whose purchase flow comes back cancelled;
        // idle() lets that result reach the activity before the checks run.
        buy.performClick();
        idle();
        // The store's purchase screen came back cancelled, and the app reported it so.
        List<java.util.Map<String, String>> hits = App.getTracker().getSentHits();
        // Only the last tracker hit is read, so it must be the IAP error event; any hit sent after
        // the cancel would make this fail.
        assertEquals("IAP Error", hits.get(hits.size() - 1).get("&ea"));
        assertTrue(hits.get(hits.size() - 1).get("&el").startsWith("User canceled."));
        // After the cancel, the price text and enabled state are unchanged, no pack is marked
        // purchased and the interstitial is still there.
        assertEquals(main.getString(R.string.text_shop_pack_unlock_for, "$0.99"), buy.getText().toString());
        assertTrue(buy.isEnabled());
        assertFalse(App.getPackManager().hasPurchasedPack());
        assertTrue(adsShown(main));
        Screenshots.save(detail, "shop_detail_after_purchase_attempt");
    }

    @Test
    public void ownedPackIsUnlockedWithoutAdsAndRemembered() throws Exception {
        // The purchase is recorded before the activity starts, so the app's first inventory query
        // already finds the pack owned.
        StoreBillingService.recordPurchaseForTest("sku.pack.ad_removal");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // hasPurchasedPack turns true only after the background inventory answer has been handled,
        // so the test polls rather than asserting straight after setup.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return App.getPackManager().hasPurchasedPack();
            }
        });
        assertFalse(adsShown(main));

        View card = openShop(main);
        assertEquals(View.VISIBLE, card.findViewById(R.id.pack_unlocked_view).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.pack_promoted_view).getVisibility());
        Screenshots.save(main, "shop_owned");
        ShopPackDetailActivity detail = openDetail(main, card);
        Button buy = detail.findViewById(R.id.purchase_button);
        // An owned pack gets the already-unlocked text and a disabled button, so a second purchase
        // cannot be started.
        assertEquals(main.getString(R.string.text_shop_already_unlocked), buy.getText().toString());
        assertFalse(buy.isEnabled());
        Screenshots.save(detail, "shop_detail_owned");

        // A restart reads the purchase back from PackPurchaseCache, before any store check.
        assertTrue(new PackManager(new PackFactory().createSkinPacks(main)).hasPurchasedPack());
        // The store stays authoritative: once it no longer owns the pack, the next check takes it back.
        StoreBillingService.resetForTest();
        // Opening the detail again makes the app ask the store. With the purchase gone, the app
        // takes the pack back and the interstitial returns, which waitFor polls through adsShown.
        openDetail(main, card);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return adsShown(main);
            }
        });
        // A fresh PackManager now reads no purchase, so the revocation was stored as well, not
        // only held in memory.
        assertFalse(new PackManager(new PackFactory().createSkinPacks(main)).hasPurchasedPack());
    }

    /**
     * Opens the shop from the drawer as a user does and returns the first pack's card.
     */
    private static View openShop(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction runs the same handler as a tap on the drawer item; idleFor(300)
        // gives the fragment transaction and the list layout time to finish.
        nav.getMenu().performIdentifierAction(R.id.nav_shop, 0);
        idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ShopFragment);
        RecyclerView packs = main.findViewById(R.id.shop_packs_recyclerview);
        // getChildAt(0) is the first laid-out card, which is the first pack only while the list
        // sits at the top; it is null if the list has no children.
        return packs.getChildAt(0);
    }

    /**
     * Taps the pack's card and starts the detail screen it asks for, waiting for the store's answer.
     */
    private static ShopPackDetailActivity openDetail(MainActivity main, View card) throws Exception {
        card.performClick();
        // The click only records the intent under Robolectric, so the intent is taken from the
        // shadow and the detail activity is built from it by hand.
        Intent detailIntent = shadowOf(main).getNextStartedActivity();
        ShopPackDetailActivity detail = Robolectric.buildActivity(ShopPackDetailActivity.class, detailIntent)
                .setup().get();
        final Button buy = detail.findViewById(R.id.purchase_button);
        // The purchase button becomes visible only once the store's answer is handled; returning
        // earlier would let the caller read the button before it shows price or ownership.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buy.getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    /**
     * Whether the main screen's interstitial is on; while the map shows, its banner must agree.
     */
    private static boolean adsShown(MainActivity main) throws Exception {
        // interstitial is private, so reflection reads it and a non-null value counts as ads on;
        // renaming the field makes this helper throw NoSuchFieldException.
        Field interstitial = MainActivity.class.getDeclaredField("interstitial");
        interstitial.setAccessible(true);
        boolean on = interstitial.get(main) != null;
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The banner is checked only while MapFragment is the content; on other screens the
        // interstitial alone decides.
        if (content instanceof MapFragment) {
            assertEquals(on, ((MapFragment) content).adView.getVisibility() == View.VISIBLE);
        }
        return on;
    }

    /**
     * Runs the main looper until the condition holds; the store's inventory answers from a background thread.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 20 ms so the billing thread can progress, then drains the main looper
        // so that what it posted runs; TestHost.waitFor repeats this until the condition returns
        // true.
        TestHost.waitFor(() -> {
            Thread.sleep(20);
            idle();
        }, condition);
    }
}
