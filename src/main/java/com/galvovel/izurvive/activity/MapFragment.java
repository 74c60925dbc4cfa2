/*
 * Shows one offline tile map at a time, with user annotations, path measuring, a plane-path
 * overlay, loot data and a location search on top of it. When a map becomes active, `showMap`
 * builds a fresh `BoundedMapView` from the map's tile archive and wires new overlays into the
 * presenters and managers it shares with the rest of the fragment. The lifecycle drives the rest:
 * `onStart` registers for bus events and starts the ad and marker-reload streams, `onResume`
 * registers as a map listener and either shows the current map or works out whether to offer a
 * download, and `onPause` and `onStop` undo those steps in reverse. The `mapReady` flag gates
 * every map-dependent call until `showMap` has finished. The `reloading` flag keeps the reload
 * spinner turning until a marker fetch reports back.
 */
package com.galvovel.izurvive.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.pelvafen.fabtoolbar.widget.FABToolbarLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.adapter.LocationSearchAdapter;
import com.galvovel.izurvive.bus.BusProvider;
import com.galvovel.izurvive.bus.GroupVisibilityChangedEvent;
import com.galvovel.izurvive.bus.LootVisibilityChangedEvent;
import com.galvovel.izurvive.data.AnnotationManagement;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.data.LootMapData;
import com.galvovel.izurvive.data.LootMapHelper;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.data.MapManagementListener;
import com.galvovel.izurvive.data.PackManager;
import com.galvovel.izurvive.data.ShopMarketingManager;
import com.galvovel.izurvive.dialog.AnnotationDeleteDialog;
import com.galvovel.izurvive.dialog.VersionDialog;
import com.galvovel.izurvive.exception.MapCorruptException;
import com.galvovel.izurvive.exception.NotMountedException;
import com.galvovel.izurvive.map.AnnotationGestureCallback;
import com.galvovel.izurvive.map.AnnotationOverlayItem;
import com.galvovel.izurvive.map.BoundedMapView;
import com.galvovel.izurvive.map.CustomPathOverlay;
import com.galvovel.izurvive.map.LootMap;
import com.galvovel.izurvive.map.MBOfflineTilesFileArchive;
import com.galvovel.izurvive.map.PathPresenter;
import com.galvovel.izurvive.map.PlanePathOverlay;
import com.galvovel.izurvive.map.PlanePathPresenter;
import com.galvovel.izurvive.map.SearchLocationController;
import com.galvovel.izurvive.map.TapDetectorOverlay;
import com.galvovel.izurvive.map.TapDetectorReceiver;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.Location;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.model.SearchLocation;
import com.galvovel.izurvive.network.RequestManager;
import com.galvovel.izurvive.network.RequestManagerCallback;
import com.galvovel.izurvive.util.StorageUtils;
import com.galvovel.izurvive.widget.DistanceDisplayViewNew;
import com.mopub.mobileads.dfp.adapters.MoPubExtras;
import com.squareup.otto.Subscribe;

import icepick.Icepick;
import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Also receives callbacks from the map list (ready, download, delete), from map gestures (tap,
 * long press, annotation delete) and from network requests (loaded markers, failed load, app
 * version check). That is why it registers itself with those sources during its lifecycle.
 */
public class MapFragment extends BaseFragment
        implements MapManagementListener, AnnotationGestureCallback, TapDetectorReceiver, RequestManagerCallback {

    /**
     * These views are filled by `ButterKnife.bind` in `onCreateView` and stay null before it runs.
     */
    @Bind(R.id.toolbar_actionbar) protected Toolbar mActionBarToolbar;
    @Bind(R.id.map_container) protected ViewGroup mapContainer;
    @Bind(R.id.path_fab_toolbar_layout) protected FABToolbarLayout pathFabToolbarLayout;
    @Bind(R.id.path_fab) protected FloatingActionButton pathFab;
    @Bind(R.id.pubg_plane_path_fab) protected FloatingActionButton pubgPlanePathFab;
    @Bind(R.id.path_toolbar) protected DistanceDisplayViewNew distanceDisplayViewNew;
    @Bind(R.id.ads_removal) protected ImageButton adsRemovalBtn;
    @Bind(R.id.annotation_drag) protected ImageView annotationDragView;
    @Bind(R.id.location_search_recycler_view) protected RecyclerView locationSearchRecyclerView;
    @Bind(R.id.download_map_fab) protected FloatingActionButton downloadMapFab;
    @Bind(R.id.download_map_textview) protected TextView downloadMapTextView;
    @Bind(R.id.downloading_map_viewgroup) protected ViewGroup downloadingMapViewGroup;
    @Bind(R.id.ad_banner_container) protected ViewGroup adViewContainer;
    @Bind(R.id.shop_banner_notification_view) protected View shopBannerView;
    @Bind(R.id.shop_banner_title_tv) protected TextView shopBannerTitleTv;
    @Bind(R.id.shop_banner_subtitle_tv) protected TextView shopBannerSubtitleTv;

    /**
     * Last viewed zoom level.
     */
    @State protected Integer mapZoomLevel;
    /**
     * Last viewed position on map.
     */
    @State protected GeoPoint mapCenter;

    /**
     * Inflated once and set as the reload menu item's action view while a marker fetch runs, so
     * the rotation animation shows in the toolbar.
     */
    private ImageView reloadIcon;
    private Animation reloadAnimation;
    /**
     * Becomes true only as the last step of `showMap` and false again in `onDestroyView`. Reloads,
     * annotation refreshes and loot updates all check it first, because `annotationManager` and
     * `mapView` exist only after `showMap`.
     */
    private boolean mapReady = false;
    /**
     * Set when a fetch starts and cleared by `onAnnotationsLoaded` or `onLoadFailed`. The
     * animation listener restarts the spinner while it is true, and `onCreateOptionsMenu` restores
     * the spinner on a rebuilt menu.
     */
    private boolean reloading = false;
    private BoundedMapView mapView;
    private LootMap lootMap;
    /**
     * Replaced with an empty instance on each `showMap`, then by the loader's result. It is set to
     * null when the view is destroyed.
     */
    private LootMapData lootMapData = new LootMapData();
    private FilterFragment filterFragment;
    /**
     * Rebuilt for every new map view, and null until the first map is shown.
     */
    public AnnotationManagement annotationManager;
    private PathPresenter pathPresenter;
    private PlanePathPresenter planePathPresenter;
    private SearchLocationController searchLocationController;
    private LocationSearchAdapter locationSearchAdapter;
    private PackManager packManager = App.getPackManager();
    private ShopMarketingManager shopMarketingManager = App.getShopMarketingManager();
    /**
     * A new instance is made in each `onStart`, because an unsubscribed `CompositeSubscription` at
     * once unsubscribes anything added to it later.
     */
    private CompositeSubscription subscriptions;

    /**
     * Built in code in `onCreateView`. It is paused and resumed with the fragment and destroyed
     * with its view.
     */
    protected AdView adView;


    /**
     * Null until the options menu is first created, so `reloadMarkers` checks it before attaching
     * the spinner.
     */
    private MenuItem reloadMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores `mapZoomLevel` and `mapCenter` saved by `onSaveInstanceState`, so a recreated
        // fragment reopens at the last viewed position.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Without this flag the fragment's `onCreateOptionsMenu` and `onPrepareOptionsMenu` are
        // never called.
        setHasOptionsMenu(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.map_fragment, container, false);

        // Must run before any bound field below is touched.
        ButterKnife.bind(this, view);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mActionBarToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24dp);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(MapManagement.getCurrentMapName());
        // Inflated with no parent because it is only ever used as a menu action view, which is why
        // the inflate-params lint warning is suppressed.
        reloadIcon = (ImageView) inflater.inflate(R.layout.reload_icon, null);
        reloadAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.reload_rotation);
        // The listener decides after each rotation whether to spin again, so the icon stops only
        // at the end of a full turn.
        reloadAnimation.setAnimationListener(reloadAnimationListener);

        // The visibility of this button is set separately by the ad stream in `onStart`, under the
        // same `hasPacks` condition.
        if (packManager.hasPacks()) { // remove ads button only when app already has packs
            adsRemovalBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showShopFragment();
                }
            });
        }

        // Both presenters live as long as the view. `showMap` hands them the new map and overlays
        // each time the map changes.
        pathPresenter = new PathPresenter(distanceDisplayViewNew, pathFab,
                pathFabToolbarLayout);
        planePathPresenter = new PlanePathPresenter(pubgPlanePathFab);

        locationSearchAdapter = new LocationSearchAdapter(getContext());
        locationSearchRecyclerView.setAdapter(locationSearchAdapter);
        locationSearchRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer);
        final FrameLayout filterFrame = (FrameLayout) view.findViewById(R.id.filter_frame);

        // Locking the filter drawer closed stops it being swiped open. `onOptionsItemSelected` can
        // still open it in code, since `DrawerLayout` lets an app open a drawer that is locked
        // closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Once open, the drawer is unlocked so it can be swiped shut. `onDrawerClosed`
                // locks it closed again.
                if (drawerView.equals(filterFrame)) {
                    // opened filters successfully via button press or swipe
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);

                    // send track: user opened the filter view
                    final Tracker tracker = App.getTracker();
                    tracker.setScreenName("Lootmap Filter");
                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView.equals(filterFrame)) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Using `replace` keeps a recreated view from stacking a second filter fragment in the
        // frame. `showMap`'s loot loader later passes its data into this fragment.
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        filterFragment = new FilterFragment();
        transaction.replace(R.id.filter_frame, filterFragment);
        transaction.commit();

        // The banner is added hidden of any request. An ad is only loaded when the stream in
        // `onStart` reports that ads should show.
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.admob_banner_unit_id));

        adViewContainer.addView(adView);



        return view;
    }

    /**
     * Updates map state regarding ALL maps, not just the currently viewed one.
     */
    public void updateMapState() {
        // Uses the active map from `MapManagement`, which covers all maps, to decide between three
        // states. With a map, it hides the download button and shows the map. With no map but a
        // download running, it shows the downloading group. With neither, it re-checks after 200
        // ms and shows the download button only if that is still true, so a map or download that
        // appears meanwhile does not flash the button.
        try {
            final Map map = MapManagement.findActiveMap();

            if (map == null && !MapManagement.hasActiveDownloads()) {
                Observable.timer(200, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(final Long l) {
                                // if no map is available and no download active anymore after 200 ms
                                // show floating action buttons
                                if (MapManagement.getCurrentMap() == null && !MapManagement.hasActiveDownloads()) {
                                    downloadMapFab.show();
                                    downloadMapTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(final Throwable throwable) {
                                Timber.e(throwable, "Error when checking for current map downloads.");
                            }
                        });
            } else {
                downloadMapFab.hide();
                downloadMapTextView.setVisibility(View.GONE);
            }

            // Visible only in the middle state. For example, with no map and one active download
            // it is `VISIBLE`, and `downloadMapFab` was hidden in the else branch above.
            downloadingMapViewGroup.setVisibility(map == null && MapManagement.hasActiveDownloads() ? View.VISIBLE : View.GONE);

            if (map != null) {
                // `showMap` returns early when the map equals `currentMap`, so calling this
                // repeatedly does not rebuild an unchanged map.
                MapManagement.setCurrentMap(map);
                showMap(map);
            }
        } catch (NotMountedException e) {
            // Storage being unmounted is reported to the user, and the download and map views keep
            // whatever state they had.
            Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in `onStop`, so the `@Subscribe` handlers below only run
        // while the fragment is started.
        BusProvider.getInstance().register(this);
        // When the server reports that the app version is too low, the answer comes back through
        // `onAppVersionTooLow`.
        RequestManager.validateAppVersion(this);

        // send track: user navigated to map
        final Tracker tracker = App.getTracker();
        tracker.setScreenName("Map");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Both streams added below stop together in `onStop`.
        subscriptions = new CompositeSubscription();

        // ads
        subscriptions.add(Observable.combineLatest(
                packManager.observeAnyPurchased(),
                MapManagement.observeCurrentMap().map(new Func1<Map, Boolean>() {
                    @Override
                    public Boolean call(final Map map) {
                        return map != null;
                    }
                }),
                new Func2<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean call(final Boolean packsState, final Boolean hasMaps) {
                        return !packsState && hasMaps;
                    }
                })
                .distinctUntilChanged()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(final Boolean showAds) {
                        if (showAds) {
                            if (packManager.hasPacks()) {
                                // only show "purchase" button if something was purchased
                                adsRemovalBtn.setVisibility(View.VISIBLE);
                            }

                            adView.setVisibility(View.VISIBLE);

                            // The request carries fixed targeting values, network extras and
                            // keywords. It is built fresh each time ads switch back on.
                            final AdRequest adRequest = new AdRequest.Builder()
                                    .setGender(AdRequest.GENDER_MALE)
                                    .addNetworkExtras(new MoPubExtras())
                                    .setBirthday(new Date(567993600000L))
                                    .setContentUrl(getString(R.string.game_website_url))
                                    .addKeyword("gaming")
                                    .addKeyword("survival")
                                    .addKeyword("zombies")
                                    .addKeyword("shooter")
                                    .build();

                            adView.loadAd(adRequest);
                        } else {
                            adsRemovalBtn.setVisibility(View.GONE);
                            adView.setVisibility(View.GONE);
                        }
                    }
                })
        );


        // start auto marker reload to be performed every 30 seconds
        subscriptions.add(Observable.interval(0, 30000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(final Long l) {
                        // only reload if we have internet at the moment
                        if (mapReady && App.isOnline()) {
                            reloadMarkers(false);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(final Throwable throwable) {
                        Timber.e(throwable, "Error when refreshing markers.");
                    }
                }));

        if (shopMarketingManager.getBannerPack() != null) {
        }

        if (shopMarketingManager.shouldShowNudge()) {
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The request codes match the target codes set in `onMapLongPressed` (100, new marker) and
        // `onAnnotationDeleteRequested` (200, delete). Both dialogs return the annotation under
        // the `"data_marker"` extra. Cancelled results are ignored.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    final Annotation newAnnotation = (Annotation) intent.getSerializableExtra("data_marker");
                    // Goes through `addAnnotation` rather than the manager directly, so the
                    // tracking events, redraw and hidden-group warning apply.
                    addAnnotation(newAnnotation);
                }
                break;
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    final Annotation deletedAnnotation = (Annotation) intent.getSerializableExtra("data_marker");
                    annotationManager.removeAnnotation(deletedAnnotation);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        BusProvider.getInstance().unregister(this);

        // Stops both the ad stream and the 30-second reload timer. That timer would otherwise keep
        // calling into a stopped fragment.
        subscriptions.unsubscribe();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.destroyDrawingCache();
        }

        // Clearing these makes the next `onResume` go through `updateMapState`. Resetting
        // `currentMap` stops `showMap` from skipping the same map for the newly created view.
        mapView = null;
        lootMapData = null;
        mapReady = false;
        currentMap = null;

        adView.destroy();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        MapManagement.addListener(this);

        // When no map is built yet, it works out the whole map state. Otherwise it only rebuilds
        // if another map became current while the fragment was paused.
        if (!mapReady) {
            updateMapState();
        } else {
            if (!MapManagement.isCurrentMap(currentMap)) {
                showMap(MapManagement.getCurrentMap());
            }
        }

        // Re-applies annotation and loot visibility, since bus events posted while the fragment
        // was stopped were not received.
        if (mapReady) {
            refreshAnnotations();
            updateLootMap();
        }

        adView.resume();
    }

    @Override
    public void onPause() {
        try {
            // The listener may already be gone. `removeListener` signals that with
            // `IllegalArgumentException`, which is only logged here.
            MapManagement.removeListener(this);
        } catch (IllegalArgumentException e) {
            Timber.d("Receiver is already unregistered");
        }

        // Persists annotations each time the fragment leaves the foreground.
        Cache.getInstance().saveAnnotations();

        adView.pause();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With no map the saved state is cleared, so a restored fragment centres a new map on its
        // bounding box instead of on a stale point.
        if (mapView != null) { // saving map state if map exists
            mapZoomLevel = mapView.getZoomLevel();
            mapCenter = (GeoPoint) mapView.getMapCenter();
        } else { // remove map state if no map exists
            mapZoomLevel = null;
            mapCenter = null;
        }

        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    /**
     * The map showMap last opened. It is compared with new maps so the same one is not rebuilt.
     */
    private Map currentMap;

    /**
     * Opens a given map.
     *
     * @param theMap map to show.
     */
    public synchronized void showMap(final Map theMap) {
        // A null map is ignored. An equal map is not rebuilt, because `currentMap` records the
        // last map that opened successfully.
        if (theMap == null) {
            return;
        }

        if (theMap.equals(currentMap)) {
            return;
        }

        if (!StorageUtils.isStorageMounted()) {
            Toast.makeText(getActivity(), getString(R.string.message_sdcard_need_mounted), Toast.LENGTH_LONG).show();
            return;
        }

        final File mapFile = theMap.getFile();

        // These zoom bounds are only used if the archive's zoom range cannot be read below.
        int minZoomLevel = 0;
        int maxZoomLevel = 5;

        final MBOfflineTilesFileArchive fileArchive;

        final int tileSize = 256;

        final String tileSourceUrlPattern = "http://example.org/";

        // An unreadable map file leaves the screen unchanged and is logged. currentMap is set only
        // once the file opens, so unmounted storage or a bad file is tried again on the next call.
        try {
            fileArchive = MBOfflineTilesFileArchive.open(mapFile);
        } catch (SQLiteException e) {
            Timber.e(e, "Error opening map with uid: %s", theMap.getUid());
            return;
        }

        currentMap = theMap;

        // A failure reading the zoom range does not stop the map from being shown. It is logged as
        // a `MapCorruptException` together with the file's local hash, and if the hash cannot be
        // computed an empty hash is logged.
        try {
            minZoomLevel = fileArchive.getMinZoom();
            maxZoomLevel = fileArchive.getMaxZoom();
        } catch (SQLiteException e) {
            String hash = "";

            try {
                hash = theMap.getHashLocal(true);
            } catch (NoSuchAlgorithmException | FileNotFoundException e1) {
                Timber.e(e1, "Error while creating local hash");
            }

            final Throwable exception = new MapCorruptException("Could not open map-database", e);
            Timber.e(exception, "Error opening map with uid: %s and hash: %s", theMap.getUid(),
                    hash);
        }

        // The tile pixel size follows screen density clamped to the range 1.0 to 1.8. For example,
        // density 3.0 gives 256 × 1.8 = 460.8, cast to 460; density 1.5 gives 384; density 0.75
        // gives 256.
        final XYTileSource tileSource = new XYTileSource("mbtiles",
                minZoomLevel,
                maxZoomLevel,
                (int) (tileSize * Math.max(Math.min(getResources().getDisplayMetrics().density, 1.8), 1.0)),
                ".jpeg",
                new String[]{tileSourceUrlPattern});

        final SimpleRegisterReceiver simpleReceiver = new SimpleRegisterReceiver(getActivity());
        final IArchiveFile[] archives = {fileArchive};
        final MapTileFileArchiveProvider fileArchiveProvider = new MapTileFileArchiveProvider(simpleReceiver,
                tileSource,
                archives);
        // The only tile module is the archive provider, so tiles come from the map file alone. The
        // view below also disables its data connection.
        final MapTileProviderArray mapTileProviderArray = new MapTileProviderArray(tileSource,
                null,
                new MapTileModuleProviderBase[]{fileArchiveProvider});

        // The old view and its children are removed before the replacement goes in, so only one
        // map view is ever in the container.
        if (mapView != null) {
            mapView.removeAllViews();
            mapContainer.removeView(mapView);
        }

        final BoundingBox wrappedBoundingBox = theMap.getWrappedBoundingBox();


        mapView = new BoundedMapView(getActivity().getBaseContext(), mapTileProviderArray, fileArchive);
        mapView.setMultiTouchControls(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setUseDataConnection(false);
        mapView.setHorizontalMapRepetitionEnabled(false);
        mapView.setVerticalMapRepetitionEnabled(false);
        mapView.setBackgroundResource(R.color.map_background);
        // Scrolling is limited to the map's wrapped bounding box, and repetition is disabled in
        // both directions, so the user cannot pan off the map.
        mapView.setScrollableAreaLimitDouble(wrappedBoundingBox);
        // insert map view at the bottom of view hierarchy
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 keeps the map beneath the buttons and panels already in the container.
        mapContainer.addView(mapView, 0);

        mapView.setKeepScreenOn(true);

        // The restored zoom and centre are applied to whichever map opens next. Without a saved
        // centre, the view starts at the middle of the bounding box.
        if (mapZoomLevel != null) {
            mapView.getController().setZoom(mapZoomLevel);
        }
        if (mapCenter != null) {
            mapView.getController().setCenter(mapCenter);
        } else {
            mapView.getController().setCenter(wrappedBoundingBox.getCenter());
        }

        // Each map view gets a new annotation manager, and the overlays below are added in drawing
        // order. The tap detector sends taps and long presses back to `onMapTapped` and
        // `onMapLongPressed`.
        annotationManager = new AnnotationManagement(mapView, getActivity(), annotationDragView);
        mapView.getOverlays().add(new TapDetectorOverlay(getActivity(), this));
        final CustomPathOverlay newPathOverlay = new CustomPathOverlay(getActivity(), mapView,
                BoundedMapView.getPixelScale(), theMap.getPixelToMeterRatio(), theMap.getMeterToSecondRunRatio(), theMap.getMeterToSecondSprintRatio(),
                theMap.isThemeDark());
        mapView.getOverlays().add(newPathOverlay);
        final PlanePathOverlay planePathOverlay = new PlanePathOverlay(mapView, theMap.getPlanePathParams());
        mapView.getOverlays().add(planePathOverlay);
        // The shared presenters are re-pointed at this map's overlays, so path distances use the
        // new map's pixel, meter and speed ratios.
        pathPresenter.setData(theMap, newPathOverlay);
        planePathPresenter.bind(theMap, planePathOverlay);
        annotationManager.updateAnnotations(this);

        // make sure the map has its loot registered
        lootMapData = new LootMapData();
        if (theMap.supportsLoot()) {
            // The loader runs on the IO scheduler and delivers on the main thread. `onNext` checks
            // `mapView` because the view may have been destroyed before the data arrived.
            LootMapHelper.loadLootMapData(getContext(), theMap).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<LootMapData>() {
                        @Override
                        public void onCompleted() {
                            // unused
                        }

                        @Override
                        public void onError(final Throwable e) {
                            Timber.e(e, "Error while update loot-map");
                        }

                        @Override
                        public void onNext(final LootMapData lootMapData) {
                            MapFragment.this.lootMapData = lootMapData;

                            if (mapView != null && lootMapData != null) {
                                lootMap = new LootMap(mapView, lootMapData);
                                filterFragment.setLootMapData(lootMapData);
                            }
                        }
                    });
        }

        this.searchLocationController = new SearchLocationController(mapView);

        // Set last, so gated callers never see a half-built map.
        mapReady = true;
    }


    /**
     * Reloads markers for all groups.
     *
     * @param manual If called manually from user, indicating if missing internet access is an error.
     */
    public void reloadMarkers(final boolean manual) {
        // Short-circuit order matters. `annotationManager` is only dereferenced after `mapReady`
        // proves it exists, and no internet check happens for a map that is not ready.
        if (!mapReady
                || !App.checkInternet(getString(R.string.message_internet_offline_marker_reload))
                || !annotationManager.isIdle()) {
            return;
        }

        // The cache lock lets only one fetch run at a time. `fetchAllPositions` reports back
        // through `onAnnotationsLoaded` or `onLoadFailed`, and both clear `reloading`.
        if (Cache.getInstance().isUnlocked()) {
            // set up animation of reload button
            if (reloadMenuItem != null) {
                reloadIcon.startAnimation(reloadAnimation);
                MenuItemCompat.setActionView(reloadMenuItem, reloadIcon);
            }

            reloading = true;

            // we have now locked cache to us
            Cache.getInstance().lock();

            RequestManager.fetchAllPositions(MapFragment.this);

            // After a manual reload, warns when every group is filtered out, since the reloaded
            // markers would then stay invisible. One visible group is enough to skip the warning.
            if (manual) {
                // Manually reload all markers and show warning if nothing visible because of group filter
                boolean groupsVisible = false;
                for (Group group : Cache.getInstance().getGroups()) {
                    if (group.isVisible()) {
                        groupsVisible = true;
                        break;
                    }
                }

                if (!groupsVisible) {
                    Toast.makeText(App.getContext(), getString(R.string.message_reload_group_all_filtered), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else if (manual) {
            onReloadUnavailable();
        }
    }


    @Override
    public void onAnnotationsLoaded(final Group group, final Set<Annotation> newAnnotations) {
        // Stores the group's new annotations before redrawing, so the update draws from the cache.
        // Clearing `reloading` lets the spinner stop at the end of its current turn.
        Cache.getInstance().setGroupAnnotations(group, newAnnotations);

        // update annotations on map
        annotationManager.updateAnnotations(MapFragment.this);

        reloading = false;
    }

    @Override
    public void onLoadFailed() {
        reloading = false;
    }

    @Override
    public boolean onMapTapped(final GeoPoint point) {
        // The tap goes to the path presenter, which may add a point to the measured path. The tap
        // is reported as consumed either way.
        if (pathPresenter.addPoint(point)) {
            return true;
        }
        return true;
    }

    /**
     * Opens the new-marker dialog for the long-pressed point; its result comes back to
     * onActivityResult with request code 100. The dialog needs a group to put the marker in.
     */
    @Override
    public boolean onMapLongPressed(final GeoPoint point) {
        // Returning false leaves the long press unconsumed.
        if (!Cache.getInstance().hasGroups()) {
            return false;
        }
        final NewMarkerDialogFragment newMarkerDialog = new NewMarkerDialogFragment();
        final Bundle args = new Bundle();
        args.putSerializable("geo_point", point);
        args.putSerializable("map", currentMap);
        newMarkerDialog.setArguments(args);
        newMarkerDialog.setTargetFragment(this, 100);
        newMarkerDialog.show(getActivity().getSupportFragmentManager(), "fragment_new_marker_dialog");
        return true;
    }

    public void onReloadUnavailable() {

    }

    /**
     * Sends two tracking events, one labelled with the marker type and one with its skin. It then
     * adds the annotation and redraws.
     */
    public void addAnnotation(final Annotation newAnnotation) {
        final Tracker tracker = App.getTracker();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Markers")
                .setAction("Add")
                .setLabel(newAnnotation.getType().getName())
                .build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Markers")
                .setAction("Use skin")
                .setLabel(newAnnotation.getSkinType().getDrawableIdentifier())
                .build());

        annotationManager.addAnnotation(newAnnotation);

        refreshAnnotations();

        // If group of added annotations is dismissed show warning
        if (!newAnnotation.getGroup().isVisible()) {
            Toast.makeText(App.getContext(), getString(R.string.message_marker_add_group_filtered), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onAnnotationDeleteRequested(final AnnotationOverlayItem annotation) {
        // Without internet no dialog opens. The method still returns true, so the gesture counts
        // as handled in every case.
        if (App.checkInternet(getString(R.string.message_internet_offline_marker_delete))) {
            App.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Markers")
                    .setAction("Delete")
                    .build());

            // Only annotations the user has rights to can be deleted. Confirmation returns through
            // `onActivityResult` with code 100's sibling, code 200.
            if (annotation.getAnnotation().userHasRights()) {
                final FragmentManager fm = getActivity().getSupportFragmentManager();
                final AnnotationDeleteDialog annotationDeleteDialog = AnnotationDeleteDialog
                        .newInstance(annotation.getAnnotation());
                annotationDeleteDialog.setTargetFragment(this, 200);
                annotationDeleteDialog.show(fm, "fragment_annotation_delete_dialog");
            } else {
                Toast.makeText(App.getContext(),
                        getString(R.string.message_marker_delete_no_permission), Toast.LENGTH_SHORT).show();
            }
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.map, menu);

        // The reload item starts hidden. If a fetch is still running when the menu is rebuilt, the
        // spinner is attached again.
        reloadMenuItem = menu.findItem(R.id.menu_reload);
        reloadMenuItem.setVisible(false);
        if (reloading) {
            reloadIcon.startAnimation(reloadAnimation);
            MenuItemCompat.setActionView(reloadMenuItem, reloadIcon);
        }

        // Customize locale search view
        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        final String searchHint = App.getContext().getString(R.string.text_location_search_hint);
        if (!TextUtils.isEmpty(searchHint)) {
            searchView.setQueryHint(searchHint);
        }

        // Each keystroke filters the location list. Returning false on submit leaves the default
        // submit handling to `SearchView`.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String s) {
                locationSearchAdapter.getFilter().filter(s);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // Expanding the search shows the result list and hides every other menu item, so
                // the search view gets the toolbar width.
                locationSearchRecyclerView.setVisibility(View.VISIBLE);
                locationSearchRecyclerView
                        .startAnimation(
                                AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
                setOtherItemsVisible(menu, searchItem, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                0);
                locationSearchRecyclerView
                        .startAnimation(
                                AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
                locationSearchRecyclerView.setVisibility(View.GONE);
                setOtherItemsVisible(menu, searchItem, true);
                // Showing every item would also show the reload item, and items changed while the
                // search view was expanded stay in the overflow; the rebuilt menu decides again.
                getActivity().supportInvalidateOptionsMenu();
                return true;
            }
        });

        // The keyboard closes as soon as the result list starts moving.
        locationSearchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager
                            .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                    0);
                }
            }
        });

        locationSearchAdapter.setOnLocationItemClickListener(new LocationSearchAdapter.OnLocationItemClickListener() {
            @Override
            public void onItemClick(final Location location) {
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager
                        .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                // Collapsing first runs the collapse listener, which hides the list and restores
                // the menu. The map then moves to the chosen location.
                searchItem.collapseActionView();
                onLocationSelected(searchView, location);
            }
        });


    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // always have filter button if we have map and map has loot
        final MenuItem filterItem = menu.findItem(R.id.menu_filter);
        if (filterItem != null) {
            filterItem.setVisible(
                    MapManagement.getCurrentMap() != null ? MapManagement.getCurrentMap().supportsLoot() : false);
        } else {
            Timber.w(new NullPointerException("filterItem null"),
                    "FilterItem is null when preparing options menu.");
        }

        final MenuItem reloadItem = menu.findItem(R.id.menu_reload);
        if (reloadItem != null) {
            reloadItem
                    .setVisible(false);
        } else {
            Timber.w(new NullPointerException("reloadItem null"),
                    "ReloadItem is null when preparing options menu.");
        }

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        if (searchItem != null) {
            searchItem.setVisible(MapManagement.getCurrentMap() != null ? MapManagement.getCurrentMap().supportsLocations() : false);
        } else {
            Timber.w(new NullPointerException("searchItem null"),
                    "SearchItem is null when preparing options menu.");
        }

        // set the available locations
        if (MapManagement.getCurrentMap() != null && MapManagement.getCurrentMap().supportsLocations()) {
            if (locationSearchAdapter != null) {
                locationSearchAdapter.setLocations(MapManagement.getCurrentMap().getLocations(),
                        MapManagement.getCurrentMap().getLocationParams());
            }
        }
    }

    /**
     * Compares items by identity and leaves the active item untouched.
     */
    private void setOtherItemsVisible(final Menu menu, final MenuItem activeItem, final boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item != activeItem)
                item.setVisible(visible);
        }
    }

    public void onLocationSelected(final SearchView view, final Location location) {
        // Does nothing without a map view or when the location has no coordinate. Otherwise it
        // zooms to level 5 before centering.
        if (mapView != null && location.getCoordinate() != null) {
            this.mapView.getController().setZoom(5);

            final Tracker tracker = App.getTracker();
            // A search result is marked on the map through the controller. A named location
            // instead puts its English name into the search field.
            if (location instanceof SearchLocation) {
                // Only show the position at the tapped coordinate
                if (this.searchLocationController != null) {
                    this.searchLocationController.showLocation(location.getCoordinate());
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Locations")
                            .setAction("goto search")
                            .build());
                }
            } else {
                // Update the view with the selected non-search result location
                view.setQuery(location.getNameEN(), false);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Locations")
                        .setAction("goto")
                        .setLabel(location.getNameEN())
                        .build());
            }

            view.clearFocus();
            mapView.centerOnPoint(location.getCoordinate());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer is looked up through the activity each time, because this method can run when
        // the fragment's bound views are not in reach.
        final DrawerLayout drawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer);
        switch (item.getItemId()) {
            case R.id.menu_filter:
                // Open/close filter drawer
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;
            case R.id.menu_reload:
                drawerLayout.closeDrawer(Gravity.RIGHT);
                final Tracker tracker = App.getTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("General")
                        .setAction("Manual Reload")
                        .build());
                reloadMarkers(true);
                return true;
            case R.id.menu_search:
                drawerLayout.closeDrawer(Gravity.RIGHT);
                // Returning false lets the search item expand its action view as normal.
                return false;
            default:
                // nothing
                break;
        }
        return false;
    }

    private Animation.AnimationListener reloadAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            // nothing
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // nothing
        }

        // Runs after each full rotation. While a fetch is running it spins again. Otherwise it
        // clears the animation and removes the action view, which returns the plain menu icon.
        @Override
        public void onAnimationEnd(Animation animation) {
            if (reloading) {
                reloadIcon.startAnimation(reloadAnimation);
            } else {
                reloadIcon.clearAnimation();
                MenuItemCompat.setActionView(reloadMenuItem, null);
            }
        }
    };

    // LootVisibilityChangedEvent Receiver
    @Subscribe
    public void onLootVisibilityChanged(final LootVisibilityChangedEvent e) {
        updateLootMap();
    }

    // GroupVisibleChanged Receiver
    @Subscribe
    public void onGroupVisibilityChanged(final GroupVisibilityChangedEvent e) {
        refreshAnnotations();
    }

    public void updateLootMap() {
        // `lootMap` is only created once loot data has loaded for a map that supports loot, so
        // maps without loot skip this.
        if (mapReady && mapView != null && lootMap != null) {
            lootMap.updateVisibility(mapView, lootMapData);
        }
    }

    public void refreshAnnotations() {
        // Skipped until a map is shown, because `annotationManager` is created in `showMap`.
        if (mapReady) {
            annotationManager.updateAnnotations(this);
        }
    }

    @Override
    public void onAppVersionTooLow() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final VersionDialog versionDialog = new VersionDialog();
        versionDialog.show(fm, "fragment_version_dialog");
    }

    /**
     * Updates the actionbar's title
     */
    public void updateTitle() {
        final String title = MapManagement.getCurrentMapName();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public void onMapReady(final Map newMap, final boolean autoselect) {
        // Update floating button
        if (newMap != null || MapManagement.hasActiveDownloads()) {
            downloadMapFab.hide();
            downloadMapTextView.setVisibility(View.GONE);
        } else {
            downloadMapFab.show();
            downloadMapTextView.setVisibility(View.VISIBLE);
        }
        downloadingMapViewGroup.setVisibility(newMap == null && MapManagement.hasActiveDownloads() ? View.VISIBLE : View.GONE);


        // The title is only updated when the ready map became the current one.
        if (autoselect) {
            updateTitle();
        }

        // Only the first ready map triggers a full state update. Invalidating the menu then brings
        // in the filter and search items for that map.
        if (!mapReady) {
            // initialize by setting final map
            updateMapState(); // updates map, this might call us again because it updates "current map"
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDownloadFailed(final Map map, final boolean retry) {
        // do nothing
    }

    @Override
    public void onDownloadStarted(final Map map) {
    }

    @Override
    public void onMapDeleted() {
        // do nothing
    }

    /**
     * Bound by ButterKnife to the download button. It opens the map management screen.
     */
    @OnClick(R.id.download_map_fab)
    public void openMapManagement() {
        ((MainActivity) getActivity()).showMapManagementFragment();
    }

}
