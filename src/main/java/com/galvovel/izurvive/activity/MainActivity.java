/*
 * Hosts the main screen: a navigation drawer whose menu swaps fragments into content_frame, plus a
 * header switcher listing related game apps. onCreate builds the menu, the sorted game list and up
 * to three Rx subscriptions (map title, interstitial ads, shop badge), all held in one
 * CompositeSubscription that onDestroy unsubscribes. Content changes go through switchContent,
 * which may route through showInterstitial before replaceFragment commits the fragment and records
 * it in currentFragment, the field that back handling and map-update callbacks inspect. onStart
 * registers this activity with MapManagement and onStop removes it, so map callbacks arrive only
 * while the activity is started.
 */
package com.galvovel.izurvive.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.data.AdManager;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.MapManagementListener;
import com.galvovel.izurvive.data.MapManagementUpdateListener;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.data.ShopMarketingManager;
import com.galvovel.izurvive.dialog.MapUpdateAvailableDialog;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.model.GameItem;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.rate.RateMeMaybe;
import com.galvovel.izurvive.widget.BadgeView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class MainActivity extends PurchaseActivity implements MapManagementListener, MapManagementUpdateListener {

    /**
     * Main-thread Handler, created in onCreate, that delays drawer-driven fragment switches by 250
     * ms.
     */
    private Handler handler;
    /**
     * Fragment last passed to a fragment transaction for content_frame; null until the first
     * replace, and looked up again from the FragmentManager after recreation.
     */
    private Fragment currentFragment;

    protected ImageButton expandButton;
    protected RecyclerView gamesView;

    /**
     * Collects the onCreate subscriptions so onDestroy can end them with one unsubscribe call.
     */
    private CompositeSubscription subscriptions;

    /**
     * Null unless the purchase/map stream decided ads should show; that subscription creates it on
     * true and destroys it on false.
     */
    private MoPubInterstitial interstitial;
    private AdManager adManager = AdManager.getInstance();

    private PackManager packManager = App.getPackManager();
    private ShopMarketingManager shopMarketingManager = App.getShopMarketingManager();

    /**
     * True while the game list is shown in place of the drawer menu groups; changed only through
     * setSwitcherOpen.
     */
    private boolean switcherOpen = false;

    /**
     * Both views are filled by ButterKnife.bind(this) in onCreate, so they are null before that
     * call.
     */
    @Bind(R.id.drawer_layout) protected DrawerLayout mDrawerLayout;
    @Bind(R.id.nav_view) protected NavigationView mNavigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        ButterKnife.bind(this);

        // The header content and its arrow button share one listener, so a tap on either toggles
        // the switcher; header view 0 must exist in the layout.
        View headerContentLayout = ButterKnife.findById(mNavigationView.getHeaderView(0), R.id.nav_header_selector_content);
        expandButton = ButterKnife.findById(mNavigationView.getHeaderView(0), R.id.nav_header_selector_action);
        headerContentLayout.setOnClickListener(expandClickListener);
        expandButton.setOnClickListener(expandClickListener);

        // remove links if no url present
        if(TextUtils.isEmpty(getString(R.string.wiki_url))) {
            mNavigationView.getMenu().removeItem(R.id.nav_wiki);
        }
        if(TextUtils.isEmpty(getString(R.string.community_url))) {
            mNavigationView.getMenu().removeItem(R.id.nav_communities);
        }

        // remove profile
        mNavigationView.getMenu().removeItem(R.id.nav_profile);

        // remove shop when there are no packs
        if(!packManager.hasPacks()) mNavigationView.getMenu().removeItem(R.id.nav_shop);

        // Arrays.asList gives a fixed-size list that Collections.sort can still reorder in place.
        // Entries with icon -1 and a null package have no app: the adapter shows no icon for them
        // and opens their web URL.
        List<GameItem> gameList = Arrays.asList( //
            new GameItem(
                    getString(R.string.game_dayz_arma3), //
                    R.drawable.ic_app_logo_dayz, //
                    "com.galvovel.izurvive", //
                    "https://dayz.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                    getString(R.string.game_h1z1), //
                    R.drawable.ic_app_logo_h1z1, //
                    "com.galvovel.h1z1map", //
                    "https://h1z1.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                getString(R.string.game_conanexiles), //
                R.drawable.ic_app_logo_conanexiles, //
                "com.galvovel.ginfo.conanexiles", //
                "https://conanexiles.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                    getString(R.string.game_pubattlegrounds), //
                    R.drawable.ic_app_logo_pubg, //
                    "com.galvovel.ginfo.pubg", //
                    "https://pubattlegrounds.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                    getString(R.string.game_overwatch), //
                    R.drawable.ic_app_logo_overwatch, //
                    "com.galvovel.ginfo.overwatch", //
                    "https://overwatch.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                    getString(R.string.game_fortnite), //
                    -1, //
                    null, //
                    "https://fortnite.gamemaps.example/?nodonate=true"
            ), //
            new GameItem(
                    getString(R.string.game_citadel), //
                    -1, //
                    null, //
                    "https://citadel.gamemaps.example/?nodonate=true"
            ) //
        );
        // Puts the entry whose package equals this app's package at the top; the comparator gives
        // no defined order among the other entries.
        Collections.sort(gameList, new Comparator<GameItem>() {
            @Override
            public int compare(GameItem o, GameItem o2) {
                return compareGames(o, o2);
            }

            // Example: obj1 is this app and obj2 is not, so Boolean.valueOf(false).compareTo(true)
            // gives -1 and obj1 sorts first; swapped, it gives 1. Two non-matching entries give 0,
            // which becomes 1.
            public int compareGames(GameItem obj1, GameItem obj2) {
                // Sort order is reversed (true is before false) so the current package will be first in the list
                int compare = Boolean.valueOf(getPackageName().equals(obj2.getPackageName())).compareTo(
                        getPackageName().equals(obj1.getPackageName())
                );

                // never report two items as equal
                if(compare == 0) return 1;
                return compare;
            }
        });

        // Inflated without attaching, then added as a second header below the selector header;
        // setSwitcherOpen toggles its visibility.
        gamesView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.nav_header_games, mNavigationView, false);
        mNavigationView.addHeaderView(gamesView);
        // Removed again in onDestroy; its onDrawerClosed collapses the switcher.
        mDrawerLayout.addDrawerListener(drawerListener);

        NavGamesAdapter adapter = new NavGamesAdapter(gameList);
        gamesView.setLayoutManager(new LinearLayoutManager(this));
        gamesView.setAdapter(adapter);

        handler = new Handler();

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer starts closing at once, for every item, before any content change is
                // scheduled.
                mDrawerLayout.closeDrawers();

                // Tapping the already checked item only closes the drawer; no fragment is rebuilt.
                if(!menuItem.isChecked()) {
                    Fragment targetFragment = null;
                    switch (menuItem.getItemId()) {
                        case R.id.nav_map:
                            targetFragment = new MapFragment();
                            break;
                        case R.id.nav_maps:
                            targetFragment = new MapManagementFragment();
                            break;
                        case R.id.nav_profile:
                            targetFragment = new ProfileFragment();
                            break;
                        case R.id.nav_wiki:
                            targetFragment = new WikiFragment();
                            break;
                        case R.id.nav_communities:
                            targetFragment = new CommunityFragment();
                            break;
                        case R.id.nav_shop:
                            targetFragment = new ShopFragment();
                            break;
                        case R.id.nav_contact:
                            // send feedback by email
                            App.getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("General")
                                    .setAction("Send Feedback")
                                    .build());

                            // ACTION_SENDTO with a bare mailto: URI; recipient and subject travel
                            // as extras.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@gamemaps.example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_feedback_subject, getString(R.string.app_name)));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started only when some app resolves the intent, so a device without
                            // a mail app does not throw ActivityNotFoundException.
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                            break;
                        // Opens a separate activity; no fragment is set, so the checked drawer
                        // item stays as it was.
                        case R.id.nav_attributions:
                            startActivity(new Intent(MainActivity.this, AttributionActivity.class));
                            break;
                    }

                    // Only items that produce a fragment become checked; contact and attributions
                    // leave the previous selection.
                    if (targetFragment != null) {
                        menuItem.setChecked(true);

                        // Copied into a final local so the delayed Runnable can capture it. The
                        // 250 ms delay runs the switch after the drawer has started closing.
                        final Fragment fragment = targetFragment;

                        // switch content from drawer, with a small delay
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                switchContent(fragment);
                            }
                        }, 250);

                        // The 150 ms fade ends before the 250 ms switch; setFillAfter keeps the
                        // old view transparent until replaceFragment swaps it out. Skipped when
                        // nothing is shown yet or the fragment has no view.
                        if(currentFragment != null && currentFragment.getView() != null) {
                            // fade out current
                            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                            anim.setDuration(150);
                            anim.setFillAfter(true);
                            currentFragment.getView().startAnimation(anim);
                        }
                    }
                }
                return true;
            }
        });

        // A fresh start shows the map and checks its item.
        if(savedInstanceState == null) {
            switchContent(new MapFragment());
            mNavigationView.getMenu().findItem(R.id.nav_map).setChecked(true);
        } else {
            // After recreation the FragmentManager restores the shown fragment itself, so it is
            // only looked up here; this keeps replaceFragment's class check and onBackPressed
            // working on the real content.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        subscriptions = new CompositeSubscription();

        // Each current-map emission renames the Map menu item to the map's name, or to the "none"
        // string when the map is null.
        subscriptions.add(MapManagement.observeCurrentMap() //
            .map(new Func1<Map, String>() {
                @Override
                public String call(Map map) {
                    return map != null ? map.getName() : App.getContext().getString(R.string.navdrawer_item_map_none);
                }
            }) //
            .subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    mNavigationView.getMenu().findItem(R.id.nav_map).setTitle(s);
                }
            })
        );

        // for MoPub advertisements
        subscriptions.add(Observable.combineLatest( //
                packManager.observeAnyPurchased(), //
                MapManagement.observeCurrentMap().map(new Func1<Map, Boolean>() {
                    @Override
                    public Boolean call(Map map) {
                        return map != null;
                    }
                }), //
                new Func2<Boolean, Boolean, Boolean>() { //
                    // Ads are wanted only when nothing is purchased and a map is selected; e.g.
                    // purchased=false, hasAMap=true gives true, while purchased=true gives false
                    // whatever the map.
                    @Override
                    public Boolean call(Boolean purchased, Boolean hasAMap) {
                        return !purchased && hasAMap;
                    }
                }
            ) //
            .distinctUntilChanged() //
            .subscribeOn(Schedulers.io()) //
            .observeOn(AndroidSchedulers.mainThread()) //
            .subscribe(new Action1<Boolean>() { //
                @Override
                public void call(Boolean showAds) {
                    // distinctUntilChanged upstream means this runs only when the decision
                    // changes, so an existing interstitial is not rebuilt for each repeated true.
                    if(showAds) {
                        // Created and preloaded now so it can be ready by the time switchContent
                        // checks isReady.
                        interstitial = new MoPubInterstitial(MainActivity.this, getString(R.string.mopub_interstitial_unit_id));
                        interstitial.setKeywords("m_age:24,m_gender:m");

                        loadInterstitial();
                    } else {
                        // Destroyed and nulled, which makes switchContent skip the ad path.
                        if(interstitial != null) {
                            interstitial.destroy();
                        }
                        interstitial = null;
                    }
                }
            },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable err) {
                    // Only logged; the error ends this stream, so ad state no longer follows
                    // purchases or maps afterwards.
                    Timber.e(err, "Error during setup of MopubInterstitial");
                }
            })
        );

        // for shop marketing badge
        if(packManager.hasPacks()) {
            // The shop item is removed when there are no packs, so the lookup sits under the same
            // hasPacks check; its action view must be a BadgeView or the cast fails.
            final BadgeView badgeView = (BadgeView) MenuItemCompat.getActionView(mNavigationView.getMenu().findItem(R.id.nav_shop));
            subscriptions.add(shopMarketingManager.observeBadgeVisible() //
                    .subscribeOn(Schedulers.io()) //
                    .observeOn(AndroidSchedulers.mainThread()) //
                    .subscribe(new Action1<Boolean>() { //
                        @Override
                        public void call(Boolean showBadge) {
                            // Sets the badge text when a new pack should be advertised and null
                            // text otherwise.
                            badgeView.setText(showBadge ? getString(R.string.text_shop_new_pack_badge) : null);
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            Timber.e(t, "Error during setup of shop badge.");
                        }
                    }
            ));
        }

        // Runs on every onCreate, including after recreation.
        promptForRating();
    }

    /**
     * Builds a RateMeMaybe prompt whose title, message and positive button embed the app name,
     * passes the four thresholds as given and calls show().
     */
    public void promptForRating() {
        // ask the user for a rating
        RateMeMaybe rateMeMaybe = new RateMeMaybe(this);

        rateMeMaybe.setThresholds(10, 7, 10, 7);
        rateMeMaybe.setTitle(getString(R.string.dialog_rate_title, getString(R.string.app_name)));
        rateMeMaybe.setMessage(getString(R.string.dialog_rate_message, getString(R.string.app_name)));
        rateMeMaybe.setPositiveText(getString(R.string.dialog_rate_positive, getString(R.string.app_name)));
        rateMeMaybe.setNegativeText(getString(R.string.dialog_rate_negative));
        rateMeMaybe.setNeutralText(getString(R.string.dialog_rate_neutral));
        rateMeMaybe.show();
    }

    /**
     * Each start selects the active map, if one is found, registers both MapManagement listeners
     * and refreshes map versions.
     */
    @Override
    public void onStart() {
        super.onStart();

        // setup the map management environment, finding current map and setting map listener
        try {
            // An unmounted storage only prints a stack trace; the listeners below are still
            // registered.
            Map activeMap = MapManagement.findActiveMap();
            if(activeMap != null) {
                MapManagement.setCurrentMap(activeMap);
            }
        } catch(NotMountedException e) {
            e.printStackTrace();
        }

        // Registered on each start and removed in onStop, so the listener calls stay balanced.
        MapManagement.addListener(this);
        MapManagement.setUpdateListener(this);
        MapManagement.refreshMapVersions();
    }

    @Override
    public void onStop() {
        super.onStop();

        MapManagement.removeListener(this);
        MapManagement.removeUpdateListener(this);
    }

    /**
     * Frees the interstitial, detaches the drawer listener, resets MapManagement's update timer
     * and ends all subscriptions so none touches the menu or creates ads afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(interstitial != null) {
            interstitial.destroy();
        }

        mDrawerLayout.removeDrawerListener(drawerListener);
        MapManagement.resetUpdateTimer();
        subscriptions.unsubscribe();
    }

    /**
     * The show methods check their item before switching, without the delay or fade used by drawer
     * taps.
     */
    public void showMapFragment() {
        mNavigationView.getMenu().findItem(R.id.nav_map).setChecked(true);
        switchContent(new MapFragment());
    }

    public void showMapManagementFragment() {
        // Select the maps item
        mNavigationView.getMenu().findItem(R.id.nav_maps).setChecked(true);
        // Set the maps action content
        switchContent(new MapManagementFragment());
    }

    public void showShopFragment() {
        mNavigationView.getMenu().findItem(R.id.nav_shop).setChecked(true);
        switchContent(new ShopFragment());
    }

    /**
     * Called by MapUpdateAvailableDialog: downloads each ready map that is not the latest version
     * again, as checkForMapUpdates found them.
     */
    public void updateMap() {
        try {
            for(Map map : MapManagement.getMaps()) {
                if(MapManagement.isMapReady(map) && !map.isLatestVersion(true)) {
                    MapManagement.updateMap(map);
                }
            }
        } catch(NotMountedException e) {
            // An unmounted storage aborts the loop; maps before the failing call may already have
            // been passed to updateMap.
            Toast.makeText(this, getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Single entry point for content changes from the drawer, back handling and the show methods.
     */
    private void switchContent(Fragment fragment) {
        Timber.d("Switch main content to %s", fragment.getClass().getName());

        // Example: MapFragment chosen, AdManager reports expired and the ad is loaded, so
        // showInterstitial defers the commit to its ad callbacks. Any other fragment, or an ad not
        // yet ready, is committed at once.
        if(fragment instanceof MapFragment && adManager.isExpired() && interstitial != null && interstitial.isReady()) {
            showInterstitial(fragment);
        } else {
            replaceFragment(fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer from the start edge; other items go to the
        // superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the map, default back handling runs; if it throws IllegalStateException the activity
        // finishes instead.
        if(currentFragment instanceof MapFragment) {
            try {
                super.onBackPressed();
            } catch(IllegalStateException e) {
                Timber.w(e, "Error when pressing back with MapFragment active");
                finish();
            }
        } else if(hasBackStack()) {
            try {
                super.onBackPressed();
            } catch(IllegalStateException e) {
                Timber.w(e, "Error when pressing back with present backStack");
                finish();
            }
        } else {
            // On any other screen with no back stack, back returns to the map instead of leaving
            // the app.
            switchContent(new MapFragment());
            mNavigationView.getMenu().findItem(R.id.nav_map).setChecked(true);
        }
    }

    /**
     * True when the support FragmentManager holds any back stack entry; replaceFragment adds none
     * itself.
     */
    public boolean hasBackStack() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Work is posted with runOnUiThread so the toast, adapter refresh and dialog all touch views
     * on the main thread.
     */
    @Override
    public void onMapsUpdated() {
        // Show dialog to check for map update
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the map management screen the list is refreshed in place and a toast is shown
                // instead of a dialog.
                if(currentFragment instanceof MapManagementFragment) {
                    Toast.makeText(App.getContext(), R.string.dialog_map_update_available_title, Toast.LENGTH_LONG).show();
                    ((MapManagementFragment) currentFragment).refreshAllAdapters();
                } else if(MainActivity.this == null || MainActivity.this.isFinishing()) {
                    // A finishing activity cannot host the dialog, so only the toast is shown.
                    Toast.makeText(App.getContext(), R.string.dialog_map_update_available_title, Toast.LENGTH_LONG).show();
                } else {
                    FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                    MapUpdateAvailableDialog mapDialogFragment = new MapUpdateAvailableDialog();
                    mapDialogFragment.show(fm, "map_update_available_dialog_fragment_tag", true);
                }
            }
        });
    }

    /**
     * The remaining MapManagementListener callbacks take no action in this activity.
     */
    @Override
    public void onMapDeleted() {

    }

    @Override
    public void onMapReady(Map map, boolean autoselect) {

    }

    @Override
    public void onDownloadFailed(Map map, boolean retry) {

    }

    @Override
    public void onDownloadStarted(Map map) {

    }

    /**
     * No-op when ads are off, since interstitial is null then.
     */
    private void loadInterstitial() {
        if(interstitial != null) {
            // Without clearing, an earlier showInterstitial listener could replace a fragment
            // again when this load fails.
            interstitial.setInterstitialAdListener(null); // make sure no callbacks come from previous load
            interstitial.load();
        }
    }

    /**
     * Precondition: interstitial is non-null and ready, as switchContent checks. The fragment is
     * committed from the listener, not here.
     */
    private void showInterstitial(final Fragment fragmentToShow) {
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
                // unused
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {
                // Failure and display both restart the AdManager interval and commit the waiting
                // fragment, so navigation proceeds whether or not the ad appears.
                adManager.updateTimestamp();

                replaceFragment(fragmentToShow);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
                adManager.updateTimestamp();

                replaceFragment(fragmentToShow);
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
                // unused
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
                // After dismissal the next ad is preloaded; loadInterstitial first drops this
                // listener.
                loadInterstitial();
            }
        });

        interstitial.show();
    }

    /**
     * currentFragment is set to the passed instance only when the transaction runs, so it stays
     * the fragment that is shown.
     */
    private void replaceFragment(Fragment fragment) {
        // Don't replace when a fragment of the same class is already shown
        if(currentFragment == null || !currentFragment.getClass().equals(fragment.getClass())) {
            // No addToBackStack, so drawer navigation never grows the back stack that hasBackStack
            // checks.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // fade in only = reverse fade out
            if(currentFragment != null) {
                // The first fragment appears without animation; later ones fade in with no exit
                // animation for the old one.
                ft.setCustomAnimations(R.anim.abc_fade_in, 0);
            }

            // commitAllowingStateLoss lets the delayed Runnable or an ad callback commit after the
            // state has been saved without throwing.
            ft.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
            // Assigned right after commit, before the FragmentManager runs the transaction
            // asynchronously, so a second call in between compares against this new fragment.
            this.currentFragment = fragment;
        }
    }

    /**
     * Hides both drawer menu groups while the switcher is open and shows the game list, and
     * reverses both when closed.
     */
    public void setSwitcherOpen(boolean switcherVisible) {
        this.switcherOpen = switcherVisible;
        mNavigationView.getMenu().setGroupVisible(R.id.nav_main_group, !switcherOpen);
        mNavigationView.getMenu().setGroupVisible(R.id.nav_sub_group, !switcherOpen);

        // Arrow points up while open and down while closed.
        expandButton.setImageResource(switcherOpen ? R.drawable.ic_arrow_drop_up : R.drawable.ic_arrow_drop_down);
        gamesView.setVisibility(switcherOpen ? View.VISIBLE : View.GONE);

        // Only opening is tracked; closing sends no event.
        if(switcherVisible) {
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Marketing")
                    .setAction("open app switcher")
                    .build());
        }
    }

    /**
     * Toggles the switcher from either header view.
     */
    protected View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSwitcherOpen(!switcherOpen);
        }
    };

    protected DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {

        }

        // Closing the drawer always collapses the switcher, so it reopens showing the menu.
        @Override
        public void onDrawerClosed(View drawerView) {
            setSwitcherOpen(false);
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    };

    /**
     * Adapter for the switcher list; each row shows a game's icon and title and launches or opens
     * the game on tap.
     */
    public class NavGamesAdapter extends RecyclerView.Adapter<NavGamesAdapter.ViewHolder> {

        /**
         * The empty default is overwritten by the constructor with the list it receives.
         */
        private List<GameItem> games = Collections.emptyList();

        public NavGamesAdapter(List<GameItem> games) {
            this.games = games;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Inflated with attachToRoot false because RecyclerView attaches rows itself.
         */
        public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.nav_game_layout, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindGame(holder, position);
        }

        /**
         * Fills a recycled holder for one game and installs a new click listener, replacing the
         * one from its previous binding.
         */
        public void bindGame(ViewHolder holder, int position) {
            final GameItem game = games.get(position);

            // Icon -1 clears the image, so a recycled row does not keep another game's icon.
            if(game.getIconId() != -1) {
                holder.iconIv.setImageResource(game.getIconId());
            } else {
                holder.iconIv.setImageDrawable(null);
            }

            holder.titleTv.setText(game.getTitle());

            // The click tracks an "open app" event labelled with the package, or with the web URL
            // when there is no package, then opens the game.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!TextUtils.isEmpty(game.getPackageName())) {
                        App.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Marketing")
                                .setAction("open app")
                                .setLabel(game.getPackageName())
                                .build());
                    } else {
                        App.getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Marketing")
                                .setAction("open app")
                                .setLabel(game.getWebUrl())
                                .build());
                    }

                    // Example: tapping this app's own entry only collapses the switcher; an
                    // installed other app is launched; an uninstalled one opens its store page; an
                    // entry with a null package opens its web URL.
                    if (getPackageName().equals(game.getPackageName())) {
                        // "open" the app
                        setSwitcherOpen(false);
                    } else if (!TextUtils.isEmpty(game.getPackageName())) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(game.getPackageName());
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity.
                        if (launchIntent == null) {
                            // open market link
                            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.getPackageName()));

                            // in case no app handles market links, open web link
                            if (launchIntent.resolveActivity(getPackageManager()) == null) {
                                // Fallback when no app handles market: links, so the store page
                                // opens in a browser.
                                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + game.getPackageName()));
                            }
                        }
                        startActivity(launchIntent);
                    } else {
                        // open web link
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getWebUrl()));
                        // Reached only for entries whose package name is null or empty.
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // One row per game in the list passed to the constructor.
            return games.size();
        }

        /**
         * Holds one row's icon and title, bound by ButterKnife.bind(this, itemView), plus the row
         * itself as the click target.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            @Bind(R.id.nav_game_icon_iv) public ImageView iconIv;
            @Bind(R.id.nav_game_title_tv) protected TextView titleTv;

            public View rowView;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);

                // rowView is the whole item view, so a tap anywhere in the row triggers the game
                // action.
                rowView = itemView;
            }
        }
    }
}
