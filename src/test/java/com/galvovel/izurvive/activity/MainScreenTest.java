/*
 * Drives MainActivity under Robolectric with native graphics on a fixed 360x640 dp xhdpi screen.
 * It acts through the views a user touches: the toolbar's home button, drawer rows, game switcher
 * rows and dialog buttons. Tests build the activity through startMain or a controller and call
 * settle after every action. That lets delayed drawer switches, background posts and frame draws
 * finish before assertions read the fragment in content_frame, the navigation menu, the loaded web
 * page or the started intents. Static state in AdManager, StoreBillingService and MapManagement
 * outlives a test, so freshState resets it first, and private fields are reached by reflection.
 */
package com.galvovel.izurvive.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.Screenshots;
import com.galvovel.izurvive.TestHost;
import com.galvovel.izurvive.data.AdManager;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.model.Map;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.galvovel.izurvive.TestHost.draw;
import static com.galvovel.izurvive.TestHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the user meets it: the drawer and its screens, the game switcher, the shop badge, the rating
 * prompt and the interstitial ad.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    /**
     * The application the activities run in, used for package manager setup, string lookups and
     * shared preferences alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by startMain or by a test itself; settle draws its window only when it is non-null, so
     * it can stay null through the boarding steps.
     */
    private MainActivity main;

    @Before
    public void freshState() throws Exception {
        // Code that checks the external storage state before touching files sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Statics outlive one test's application: the last ad time, the store's purchases, the current map.
        adShownAgo(0);
        StoreBillingService.resetForTest();
        MapManagement.setCurrentMap(null);
    }

    /**
     * The arrays are parallel by index: tapping items[i] must put screens[i] in content_frame, the
     * screenshot is saved as main_ plus names[i], and a non-null pages[i] must be the URL its
     * WebView loaded.
     */
    @Test
    public void drawerReachesEachScreenAndBackReturnsToTheMap() throws Exception {
        // The README's start: launcher, boarding, Done.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume, so the boarding buttons exist before they are
        // clicked.
        BoardingActivity boarding = Robolectric.buildActivity(BoardingActivity.class, launch).setup().get();
        settle();
        boarding.findViewById(R.id.next_button).performClick();
        settle();
        boarding.findViewById(R.id.done_button).performClick();
        // getNextStartedActivity returns the intent boarding fired on Done, and MainActivity is
        // built from exactly that intent.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(boarding).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(content() instanceof MapFragment);
        // The drawer's menu carries no profile item here; findItem returns null for an absent id.
        assertNull(menu().findItem(R.id.nav_profile));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        int[] items = {R.id.nav_maps, R.id.nav_wiki, R.id.nav_communities, R.id.nav_shop};
        Class<?>[] screens = {MapManagementFragment.class, WikiFragment.class, CommunityFragment.class, ShopFragment.class};
        String[] names = {"maps", "wiki", "communities", "shop"};
        // Nothing is purchased: the web screens load the configured pages as they are.
        String[] pages = {null, context.getString(R.string.wiki_url), context.getString(R.string.community_url), null};
        // Every round starts and ends on the map, so the next round's tapHome always finds the
        // map's toolbar.
        for (int i = 0; i < items.length; i++) {
            tapHome();
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // The open drawer is captured once, in the first round.
            if (i == 0) Screenshots.save(main, "main_drawer");
            tapDrawerItem(items[i]);
            assertEquals(screens[i], content().getClass());
            // isDrawerVisible rather than isDrawerOpen, so a drawer still sliding shut also fails;
            // settle's draws must have finished the slide.
            assertFalse(drawer.isDrawerVisible(GravityCompat.START));
            if (pages[i] != null) assertEquals(pages[i], loadedPage());
            Screenshots.save(main, "main_" + names[i]);

            // Back from any drawer screen must restore MapFragment and re-check the map item.
            main.onBackPressed();
            settle();
            assertTrue(content() instanceof MapFragment);
            assertTrue(menu().findItem(R.id.nav_map).isChecked());
        }
    }

    /**
     * recreate destroys and rebuilds the activity as a configuration change would; the rebuilt
     * MapFragment must still be the root, so back finishes the activity instead of popping a
     * fragment.
     */
    @Test
    public void backOnTheMapLeavesAlsoAfterTheScreenIsRebuilt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        controller.recreate();
        main = controller.get();
        settle();
        assertTrue(content() instanceof MapFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerSendsFeedbackAndOpensTheAttributionsFromTheAsset() throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        packages.addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // Implicit activity starts only match filters with CATEGORY_DEFAULT, so the mail activity
        // is registered with it for SENDTO on mailto.
        packages.addIntentFilterForActivity(mailApp, mailto);
        startMain();

        tapDrawerItem(R.id.nav_contact);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("support@gamemaps.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(context.getString(R.string.app_name)));
        // Sending feedback leaves the map screen in place.
        assertTrue(content() instanceof MapFragment);

        tapDrawerItem(R.id.nav_attributions);
        Intent next = shadowOf(main).getNextStartedActivity();
        AttributionActivity attributions = Robolectric.buildActivity(AttributionActivity.class, next).setup().get();
        settle();
        // The asset is parsed here on its own, so the list is checked against the file's contents
        // rather than against the adapter's parsing.
        JsonArray asset = new JsonParser().parse(new InputStreamReader(context.getAssets().open("attributions.json"), "UTF-8")).getAsJsonArray();
        ExpandableListView list = attributions.findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(asset.size(), adapter.getGroupCount());
        int last = asset.size() - 1;
        // Checking the last group as well catches a shortened list; each group is a Map whose
        // title key holds the entry's title.
        assertEquals(asset.get(last).getAsJsonObject().get("title").getAsString(), ((java.util.Map<?, ?>) adapter.getGroup(last)).get("title"));
        list.expandGroup(0);
        settle();
        // With group 0 expanded, list child 0 is the group's row and child 1 its first child row,
        // which shows the entry's text.
        TextView text = (TextView) list.getChildAt(1);
        assertEquals(asset.get(0).getAsJsonObject().get("text").getAsString(), text.getText().toString());
        Screenshots.save(attributions, "attributions");
    }

    @Test
    public void switcherListsThisAppFirstAndOpensAppStorePageOrWebPage() throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // An installed app with a launcher activity under this package makes the h1z1 row launch
        // it, while the other games fall back to a store or web page.
        ComponentName installed = new ComponentName("com.galvovel.h1z1map", "com.galvovel.h1z1map.Main");
        packages.addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(installed, launcher);
        startMain();
        tapHome();
        // The header selector swaps the drawer's menu for the game list: gamesView shows and items
        // such as nav_maps hide.
        main.findViewById(R.id.nav_header_selector_content).performClick();
        settle();
        assertEquals(View.VISIBLE, main.gamesView.getVisibility());
        assertFalse(menu().findItem(R.id.nav_maps).isVisible());
        Screenshots.save(main, "main_switcher");

        // This app is listed first; choosing it only closes the switcher.
        assertEquals(context.getString(R.string.game_pubattlegrounds), gameRowTitle(0));
        // Choosing row 0 starts nothing, so the next started intent is null.
        tapGame(0);
        assertEquals(View.GONE, main.gamesView.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // indexOfGame finds rows by title, so nothing past the first row depends on list order.
        tapGame(indexOfGame(R.string.game_h1z1));
        assertEquals("com.galvovel.h1z1map", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // Not installed and no store app: the store's web page.
        tapGame(indexOfGame(R.string.game_dayz_arma3));
        assertEquals("https://play.google.com/store/apps/details?id=com.galvovel.izurvive",
                shadowOf(main).getNextStartedActivity().getDataString());

        // No app at all: the game's web page.
        tapGame(indexOfGame(R.string.game_fortnite));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://fortnite.gamemaps.example/?nodonate=true", web.getDataString());
    }

    /**
     * The badge is the shop item's action view and turns visible only after asynchronous work,
     * hence waitFor; opening the shop hides it again.
     */
    @Test
    public void shopItemShowsTheBadgeUntilTheShopIsOpened() throws Exception {
        startMain();
        TextView badge = (TextView) menu().findItem(R.id.nav_shop).getActionView();
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.text_shop_new_pack_badge), badge.getText().toString());

        tapDrawerItem(R.id.nav_shop);
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void ratingPromptAppearsOnceLaunchesAndDaysAreMet() throws Exception {
        // Thresholds of the main screen: 10 launches and 7 days since the first one.
        SharedPreferences rate = context.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
        // Starting from 8 launches and 8 days: the first launch raises the count to 9 with no
        // prompt, the second reaches 10 and shows it. commit writes at once, so the activity reads
        // these values.
        rate.edit().putInt("launch_count", 8).putLong("first_launch_time", daysAgo(8)).commit();
        assertNull(launchAndFindRatingPrompt());
        assertEquals(9, rate.getInt("launch_count", 0));
        AlertDialog prompt = launchAndFindRatingPrompt();
        assertEquals(context.getString(R.string.dialog_rate_neutral), prompt.getButton(Dialog.BUTTON_NEUTRAL).getText().toString());

        // Enough launches but too few days.
        rate.edit().putInt("launch_count", 50).putLong("first_launch_time", daysAgo(6)).commit();
        // 50 launches meet the count but 6 days miss the day threshold, so no prompt.
        assertNull(launchAndFindRatingPrompt());
    }

    @Test
    public void ratingAnswersLaterCountsAgainAndRateOpensTheStoreOnce() throws Exception {
        SharedPreferences rate = context.getSharedPreferences("rate_me_maybe", Context.MODE_PRIVATE);
        rate.edit().putInt("launch_count", 20).putLong("first_launch_time", daysAgo(20)).commit();
        launchAndFindRatingPrompt().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Later sets the counts back, so the launch right after it shows nothing.
        settle();
        // "Later": launches and days count from now.
        assertNull(launchAndFindRatingPrompt());
        // Restores both thresholds, so the prompt comes back once and only the Rate answer can
        // suppress it afterwards.
        rate.edit().putInt("launch_count", 20).putLong("first_launch_time", daysAgo(20)).commit();

        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName store = new ComponentName("org.example.store", "org.example.store.Details");
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // With a handler for market: links, Rate is expected to start a market details intent for
        // this package.
        packages.addIntentFilterForActivity(store, market);
        launchAndFindRatingPrompt().getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=" + context.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // Only the first launch time is pushed back; the launch count keeps rising from 21, so
        // both thresholds are met and only the stored answer keeps the prompt away.
        rate.edit().putLong("first_launch_time", daysAgo(100)).commit();
        assertNull(launchAndFindRatingPrompt());
    }

    @Test
    public void interstitialIsShownAtMostHourlyOnASwitchToTheMap() throws Exception {
        downloadedMap();
        startMain();
        // The interstitial loads in the background, so the test waits for it to be ready before
        // counting shows.
        waitFor(() -> interstitial() != null && interstitial().isReady());
        // The first map screen comes without an ad.
        assertEquals(0, interstitial().getShownCount());

        // Leaving the map and returning through the drawer shows the first ad.
        tapDrawerItem(R.id.nav_maps);
        tapDrawerItem(R.id.nav_map);
        assertTrue(content() instanceof MapFragment);
        assertEquals(1, interstitial().getShownCount());

        tapDrawerItem(R.id.nav_maps);
        // Back to the map moments after an ad shows none.
        main.onBackPressed();
        settle();
        assertTrue(content() instanceof MapFragment);
        assertEquals(1, interstitial().getShownCount());

        // The last ad is now 61 minutes old, just past the hour, so the next switch to the map
        // shows a second one.
        adShownAgo(TimeUnit.MINUTES.toMillis(61));
        tapDrawerItem(R.id.nav_maps);
        tapDrawerItem(R.id.nav_map);
        assertEquals(2, interstitial().getShownCount());
    }

    @Test
    public void aPurchaseTurnsAdsOffAndTheWebScreensAskForNoAds() throws Exception {
        // The first pack's SKU is recorded as bought before launch, so the pack manager finds the
        // purchase when it loads.
        StoreBillingService.recordPurchaseForTest(App.getPackManager().getPacks().get(0).getSkuId());
        downloadedMap();
        startMain();
        // Purchases load asynchronously, and the interstitial field must stay null once a purchase
        // is known.
        waitFor(() -> App.getPackManager().hasPurchasedPack() && interstitial() == null);

        tapDrawerItem(R.id.nav_wiki);
        // With a purchase, the web screens append ?na=true to their configured URLs.
        assertEquals(context.getString(R.string.wiki_url) + "?na=true", loadedPage());
        tapDrawerItem(R.id.nav_communities);
        assertEquals(context.getString(R.string.community_url) + "?na=true", loadedPage());
    }

    /**
     * setup runs the activity to resumed, and settle lets its delayed and background work finish.
     */
    private void startMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
        settle();
    }

    /**
     * A dialog counts as the rating prompt only if it is new since this launch began and is
     * showing, so a prompt left over from an earlier launch in the same test is not taken for a
     * new one.
     */
    private AlertDialog launchAndFindRatingPrompt() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        startMain();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /**
     * Runs the main looper past the drawer's delayed switch, lets background work post back and draws the window, which
     * moves the drawer's slide on as the screen's frames would.
     */
    private void settle() throws Exception {
        // Five rounds of 300 ms give 1.5 s of looper time, and the short real sleep lets
        // background threads post their results before the looper runs again.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            idleFor(300);
            View window = main != null ? main.getWindow().getDecorView() : null;
            // A window with no width has not been laid out yet, so it is drawn only once it has
            // one.
            if (window != null && window.getWidth() > 0) {
                draw(window);
            }
        }
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs settle between checks of condition, with TestHost.waitFor deciding when to give up.
        TestHost.waitFor(this::settle, condition);
    }

    private String loadedPage() {
        // Robolectric's WebView loads nothing, so the page is read from the shadow's last loadUrl
        // argument.
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private android.view.Menu menu() {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private Fragment content() {
        // The fragment that drawer items replace and back restores.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void tapHome() throws Exception {
        // The navigation button is an ImageButton child of the current fragment's toolbar, so
        // every ImageButton child is clicked.
        Toolbar toolbar = content().getView().findViewById(R.id.toolbar_actionbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
    }

    private void tapDrawerItem(int itemId) throws Exception {
        // The navigation view shows its menu as rows under design_navigation_view, and each
        // NavigationMenuItemView row carries its MenuItem, which is matched by id.
        ViewGroup rows = main.findViewById(android.support.design.R.id.design_navigation_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof NavigationMenuItemView && ((NavigationMenuItemView) row).getItemData().getItemId() == itemId) {
                row.performClick();
                settle();
                return;
            }
        }
        // Fails with the id's resource name; a hidden item or one without a laid-out row has no
        // row here.
        fail("no drawer row for " + main.getResources().getResourceEntryName(itemId));
    }

    private String gameRowTitle(int position) {
        // Only a bound view holder has an itemView, so a row that is not laid out throws here.
        View row = main.gamesView.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.nav_game_title_tv)).getText().toString();
    }

    private int indexOfGame(int titleId) {
        for (int i = 0; i < main.gamesView.getAdapter().getItemCount(); i++) {
            if (gameRowTitle(i).equals(context.getString(titleId))) return i;
        }
        throw new AssertionError("game not listed");
    }

    private void tapGame(int position) throws Exception {
        // A pick can close the switcher, so it is reopened first and tapGame can be called again
        // and again.
        if (main.gamesView.getVisibility() != View.VISIBLE) {
            main.setSwitcherOpen(true);
            settle();
        }
        main.gamesView.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private MoPubInterstitial interstitial() throws Exception {
        // The interstitial is private in MainActivity, so reflection reads it; it is null when no
        // ad is set up.
        Field field = MainActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return (MoPubInterstitial) field.get(main);
    }

    private static void adShownAgo(long millis) throws Exception {
        Field lastUpdate = AdManager.class.getDeclaredField("lastUpdate");
        lastUpdate.setAccessible(true);
        // Zero clears the last ad time; otherwise it becomes now minus millis, for example 61
        // minutes gives a time 3,660,000 ms ago.
        lastUpdate.setLong(null, millis == 0 ? 0 : System.currentTimeMillis() - millis);
    }

    private static long daysAgo(int days) {
        // For example, 8 days is 691,200,000 ms before now.
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    /** A finished download of the preferred map: an MBTiles file where the app keeps it, and the downloader's flag. */
    private static void downloadedMap() {
        Map map = MapManagement.findMapByUid("CSA");
        // SQLite does not create missing directories, so the map's folder is made before the file
        // is opened.
        map.getFile().getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(map.getFile(), null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // The tables follow the MBTiles layout with a zoom range of 0 to 2, but there are no tile
        // rows.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom', '0'), ('maxzoom', '2')");
        db.close();
        map.savedMapDownloadedByCustomDownloader(true);
    }
}
