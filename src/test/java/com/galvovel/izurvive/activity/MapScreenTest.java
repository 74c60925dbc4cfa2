/*
 * Tests MapFragment inside MainActivity and the map classes beneath it: tile display, the MBTiles
 * archive, loot filters, search, path measuring, the plane path, banner ads and the version check.
 * Most tests call start, which writes a downloaded map through TestHost, builds the activity and
 * returns the BoundedMapView from map_container. Gestures are synthetic MotionEvents dispatched to
 * that view, and colours are read from bitmaps rendered by draw. Loading, scrolling and animation
 * finish asynchronously, so assertions go through await, which idles the looper and draws the
 * window on each poll. Views are always found again through controller, so checks after recreate
 * see the new activity.
 */
package com.galvovel.izurvive.activity;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.Screenshots;
import com.galvovel.izurvive.TestHost;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.dialog.VersionDialog;
import com.galvovel.izurvive.map.BoundedMapView;
import com.galvovel.izurvive.map.ItemizedLootIconOverlay;
import com.galvovel.izurvive.map.MBOfflineTilesFileArchive;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.widget.DistanceDisplayViewNew;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.server.MapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvovel.izurvive.TestHost.downloadedMap;
import static com.galvovel.izurvive.TestHost.draw;
import static com.galvovel.izurvive.TestHost.idleFor;
import static com.galvovel.izurvive.TestHost.reopenCache;
import static com.galvovel.izurvive.TestHost.startServer;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen (MapFragment inside MainActivity) over a sample map downloaded from the stand-in server
 * (stubs/standin/server/maps): 460-pixel tiles on this xhdpi screen, CSA an 8000 m game map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapScreenTest {

    /**
     * Set by start or by a test; content, mapView and await all look views up through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void mountStorage() throws Exception {
        // Map files are read and written only while the external storage state reports mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        reopenCache();
    }

    @Test
    public void withoutAMapTheButtonOpensTheMapsScreen() throws Exception {
        // With every map file deleted and no current map, there is nothing to show, so the
        // download button must appear.
        for (Map map : MapManagement.getMaps()) {
            map.getFile().delete();
        }
        MapManagement.setCurrentMap(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        View button = controller.get().findViewById(R.id.download_map_fab);
        // Visibility can change after setup returns, so it is awaited rather than read once.
        await(() -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        idle();
        assertTrue(content() instanceof MapManagementFragment);
    }

    @Test
    public void downloadedMapShowsItsTilesAndKeepsZoomAndCentreOnRotation() throws Exception {
        BoundedMapView mapView = start("CSA");
        // the whole map (zoom 0) in the sample's one tile colour
        await(() -> pixel(mapView, mapView.getWidth() / 2, mapView.getHeight() / 2) == Color.rgb(46, 110, 64));
        Screenshots.save(controller.get(), "map_tiles");

        // Zoom and centre are changed before recreate so that a restored view must carry saved
        // values, not its defaults.
        mapView.getController().setZoom(2);
        mapView.getController().setCenter(new GeoPoint(20.0, -30.0));
        IGeoPoint centre = mapView.getMapCenter();
        controller.recreate();
        idle();
        BoundedMapView restored = mapView();
        // A new view instance proves zoom and centre came through saved state rather than the old
        // object.
        assertTrue(restored != mapView);
        assertEquals(2, restored.getZoomLevel());
        // osmdroid centres on whole pixels (0.2 degrees here)
        assertEquals(centre.getLatitude(), restored.getMapCenter().getLatitude(), 0.5);
        assertEquals(centre.getLongitude(), restored.getMapCenter().getLongitude(), 0.5);
    }

    @Test
    public void archiveServesTmsRowsTopDownAndDefaultsTheZoomRange() throws Exception {
        // Two zoom-1 tiles in column 0 and no metadata rows, so the archive must flip the rows and
        // fall back to its default zoom range.
        File file = new File(App.getContext().getCacheDir(), "rows.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("INSERT INTO tiles VALUES (1, 0, 1, X'4E'), (1, 0, 0, X'53')");
        db.close();

        MBOfflineTilesFileArchive archive = MBOfflineTilesFileArchive.open(file);
        // TMS counts rows from the south: row 1 of zoom 1 is osmdroid's top row 0
        assertEquals('N', archive.getInputStream(null, MapTileIndex.getTileIndex(1, 0, 0)).read());
        assertEquals('S', archive.getInputStream(null, MapTileIndex.getTileIndex(1, 0, 1)).read());
        // Column 1 has no tile, and the archive returns null rather than throwing.
        assertNull(archive.getInputStream(null, MapTileIndex.getTileIndex(1, 1, 0)));
        // Without minzoom or maxzoom metadata the archive reports 0 and 6.
        assertEquals(0, archive.getMinZoom());
        assertEquals(6, archive.getMaxZoom());
        archive.close();
    }

    @Test
    public void filterDrawerHidesAndShowsLootAndKeepsTheChoice() throws Exception {
        BoundedMapView mapView = start("CSA");
        mapView.getController().setZoom(3);
        // Loot loads after the zoom, so the overlay for a known point is awaited before it is
        // used.
        await(() -> loot(mapView, -47.422141, 94.5) != null);
        // The three points belong to different overlays, and loot returns the overlay, so
        // isEnabled speaks for the whole group.
        Overlay militaryHigh = loot(mapView, -47.422141, 94.5);
        Overlay militaryMedium = loot(mapView, 74.019543, -72.0);
        Overlay hospital = loot(mapView, 4.495381, 9.0);
        assertTrue(militaryHigh.isEnabled() && hospital.isEnabled());
        mapView.getController().setCenter(new GeoPoint(0.0, 4.5));
        idle();
        Screenshots.save(controller.get(), "map_loot");

        toolbar().getMenu().performIdentifierAction(R.id.menu_filter, 0);
        DrawerLayout drawer = (DrawerLayout) controller.get().findViewById(R.id.drawer);
        await(() -> drawer.isDrawerOpen(Gravity.RIGHT));
        Screenshots.save(controller.get(), "map_filter");

        // Military turns off the military groups only, All loot turns off every group, and turning
        // both back on restores them all; Military (high) then turns off only that one group.
        filterCheckBox("Military").performClick();
        assertFalse(militaryHigh.isEnabled());
        assertTrue(hospital.isEnabled());
        filterCheckBox("All loot").performClick();
        assertFalse(hospital.isEnabled());
        filterCheckBox("All loot").performClick();
        filterCheckBox("Military").performClick();
        assertTrue(militaryHigh.isEnabled() && hospital.isEnabled());
        filterCheckBox("Military (high)").performClick();
        assertFalse(militaryHigh.isEnabled());
        assertTrue(militaryMedium.isEnabled());

        controller.recreate();
        idle();
        // After recreate the map view and overlays are new, so the filter state has to come from
        // the stored choice.
        await(() -> loot(mapView(), -47.422141, 94.5) != null);
        assertFalse(loot(mapView(), -47.422141, 94.5).isEnabled());
        assertTrue(loot(mapView(), 74.019543, -72.0).isEnabled());
    }

    @Test
    public void searchFindsAPlaceByAnotherSpellingAndACoordinateAndCentresOnIt() throws Exception {
        BoundedMapView mapView = start("CSA");
        // its Russian spelling, in capitals
        search("БАЗА", "Military Base").performClick();
        awaitCentre(mapView, -47.422141, 94.5);
        // Choosing a place jumps to it at zoom 3.
        assertEquals(3, mapView.getZoomLevel());
        // the search closed and the menu is back as it was
        assertTrue(toolbar().getMenu().findItem(R.id.menu_filter).isVisible());
        assertFalse(toolbar().getMenu().findItem(R.id.menu_reload).isVisible());

        // game x 5000, y 3000 of the 8000 m map: 1/8 of the world east of and north of the centre
        View row = search("5000 3000", "Location  5000.0 3000.0");
        Screenshots.save(controller.get(), "map_search");
        row.performClick();
        // x 5000 on the 8000 m map is 1000 m east of its 4000 m centre, 1/8 of the width, which is
        // 45 degrees of longitude. In Mercator, 1/8 of the world's height north is y = pi/4, so
        // the latitude is atan(sinh(pi/4)), about 41 degrees.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI / 4)));
        awaitCentre(mapView, lat, 45.0);
        // The found point is drawn in red, so the pixel 4 px right of the map's centre must be
        // red.
        assertEquals(Color.RED, pixel(mapView, mapView.getWidth() / 2 + 4, mapView.getHeight() / 2));
        Screenshots.save(controller.get(), "map_search_result");
    }

    @Test
    public void pathTapsMeasureDistanceAndTimesAndPointsMove() throws Exception {
        BoundedMapView mapView = start("CSA");
        mapView.getController().setZoom(3);
        idle();
        int y = mapView.getHeight() / 2;
        // path_fab turns on path mode, where taps on the map add points.
        controller.get().findViewById(R.id.path_fab).performClick();
        tap(mapView, 160, y);
        tap(mapView, 560, y);
        // 400 of the 3680 pixels (8 tiles of 460) across the 8000 m map: 870 m, at 4.7 m/s 185 s, at 6.3 m/s 138 s
        assertEquals("870 m|Run 3:05|Sprint 2:18", distanceText());
        Screenshots.save(controller.get(), "map_path");

        // The second point moves 300 px straight down, so with 400 px across the segment becomes
        // 500 px, a 3-4-5 triangle.
        longPressAndDrag(mapView, 560, y, 560, y + 300);
        // now 500 pixels away: 1087 m (give or take a pixel of osmdroid's rounding)
        assertEquals(1087, Double.parseDouble(distanceText().replaceAll(" m\\|.*|,", "")), 5);

        // Child 3 of the distance toolbar clears the path and, as the later taps show, also ends
        // path mode.
        distanceView().getChildAt(3).performClick();
        assertEquals("0 m|Run 0:00|Sprint 0:00", distanceText());
        tap(mapView, 160, y);
        tap(mapView, 560, y);
        assertEquals("0 m|Run 0:00|Sprint 0:00", distanceText());
    }

    @Test
    public void planePathIsDrawnAcrossTheMapWithinItsBounds() throws Exception {
        BoundedMapView mapView = start("CSA");
        mapView.getController().setZoom(1);
        idle();
        controller.get().findViewById(R.id.pubg_plane_path_fab).performClick();
        int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
        // At zoom 1 a 200 by 120 px drag in plane mode sets only a direction; the drawn line runs
        // further, out to the map's edges.
        drag(mapView, x - 100, y - 60, x + 100, y + 60);

        List<GeoPoint> line = null;
        List<List<GeoPoint>> areas = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Polyline) line = ((Polyline) overlay).getPoints();
            if (overlay instanceof Polygon) areas.add(((Polygon) overlay).getPoints());
        }
        // Only the last Polyline is kept, and it must have just its two ends.
        assertEquals(2, line.size());
        for (GeoPoint end : line) {
            // Each end reaches the edge of the world: longitude at ±180 or latitude past 85, close
            // to Mercator's limit of about 85.0511.
            assertTrue(end.toString(), Math.abs(end.getLongitude()) > 179.9 || Math.abs(end.getLatitude()) > 85.0);
        }
        // Two areas come with the line, each at least a four-corner polygon whose corners stay
        // within the world, with a tiny tolerance on the limits.
        assertEquals(2, areas.size());
        for (List<GeoPoint> area : areas) {
            assertTrue(area.size() >= 4);
            for (GeoPoint corner : area) {
                assertTrue(corner.toString(), Math.abs(corner.getLongitude()) <= 180.0001
                        && Math.abs(corner.getLatitude()) <= 85.0512);
            }
        }
        Screenshots.save(controller.get(), "map_plane_path");
    }

    @Test
    public void bannerAdShowsUntilAPurchaseAndItsRemovalButtonOpensTheShop() throws Exception {
        start("CSA");
        AdView ad = (AdView) ((ViewGroup) controller.get().findViewById(R.id.ad_banner_container)).getChildAt(0);
        // The banner is the first child of its container and must have made exactly one load
        // request while nothing is bought.
        await(() -> ad.getLoadedRequests().size() == 1);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // setPurchased changes the pack manager's state, and the screen follows asynchronously,
        // hence the awaits.
        App.getPackManager().setPurchased(App.getPackManager().getPacks().get(0), true);
        await(() -> ad.getVisibility() == View.GONE);
        assertEquals(View.GONE, controller.get().findViewById(R.id.ads_removal).getVisibility());

        App.getPackManager().setPurchased(App.getPackManager().getPacks().get(0), false);
        View removal = controller.get().findViewById(R.id.ads_removal);
        await(() -> removal.getVisibility() == View.VISIBLE);
        // With no purchase the removal button shows again, and tapping it opens the shop.
        removal.performClick();
        idle();
        assertTrue(content() instanceof ShopFragment);
    }

    @Test
    public void serverAskingForANewerAppGetsTheVersionDialog() throws Exception {
        startServer(60000); // another test run may hold the port for a while
        try {
            // The server asks for version 3.5, which must bring up the VersionDialog under its
            // tag.
            MapServer.setRequiredVersion(3.5);
            start("CSA");
            await(() -> controller.get().getSupportFragmentManager()
                    .findFragmentByTag("fragment_version_dialog") instanceof VersionDialog);
        } finally {
            // Stopped in finally, so a failed await does not leave the server holding the port.
            MapServer.stop();
        }
    }

    private BoundedMapView start(String uid) throws Exception {
        // The map is written before the activity is built, so MapFragment finds it when it starts.
        downloadedMap(uid);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mapView();
    }

    private Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private BoundedMapView mapView() {
        // Found again on each call, so the view that recreate makes is picked up.
        return (BoundedMapView) ((ViewGroup) controller.get().findViewById(R.id.map_container)).getChildAt(0);
    }

    private Toolbar toolbar() {
        return (Toolbar) content().getView().findViewById(R.id.toolbar_actionbar);
    }

    private DistanceDisplayViewNew distanceView() {
        return (DistanceDisplayViewNew) controller.get().findViewById(R.id.path_toolbar);
    }

    private String distanceText() {
        DistanceDisplayViewNew view = distanceView();
        // Joins the distance and the two time labels with "|", for example "870 m|Run 3:05|Sprint
        // 2:18".
        return ((TextView) view.getChildAt(0)).getText() + "|" + ((TextView) view.getChildAt(1)).getText() + "|"
                + ((TextView) view.getChildAt(2)).getText();
    }

    /** The loot overlay holding an item at this place, null until the loot has loaded. */
    private static Overlay loot(BoundedMapView mapView, double lat, double lon) {
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof ItemizedLootIconOverlay) {
                ItemizedLootIconOverlay loot = (ItemizedLootIconOverlay) overlay;
                for (int i = 0; i < loot.size(); i++) {
                    IGeoPoint p = loot.getItem(i).getPoint();
                    // Coordinates match within 1e-6 degrees, and the first overlay holding such an
                    // item is returned.
                    if (Math.abs(p.getLatitude() - lat) < 1e-6 && Math.abs(p.getLongitude() - lon) < 1e-6) {
                        return overlay;
                    }
                }
            }
        }
        return null;
    }

    private CheckBox filterCheckBox(String title) {
        ListView list = (ListView) controller.get().findViewById(R.id.filter_listview);
        // Only rows the ListView has laid out are searched, so a title scrolled out of view is
        // reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return (CheckBox) row.findViewById(R.id.checkbox);
            }
        }
        throw new AssertionError("no filter row " + title);
    }

    /** Waits for the map's jump to end at this centre (give or take a pixel). */
    private void awaitCentre(BoundedMapView mapView, double lat, double lon) throws Exception {
        await(() -> Math.abs(mapView.getMapCenter().getLatitude() - lat) < 0.3
                && Math.abs(mapView.getMapCenter().getLongitude() - lon) < 0.3);
    }

    /** Types the query into the search action and waits for the list to show firstRow first; returns that row. */
    private View search(String query, String firstRow) throws Exception {
        MenuItem item = toolbar().getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        // the user types into the field, which has the focus (Robolectric's activity only reports focus it is given)
        View field = item.getActionView().findViewById(android.support.v7.appcompat.R.id.search_src_text);
        field.requestFocus();
        shadowOf(controller.get()).setCurrentFocus(field);
        ((SearchView) item.getActionView()).setQuery(query, false);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.location_search_recycler_view);
        // The first row's title is awaited, not just any row, since results can be replaced while
        // the search completes.
        await(() -> list.getChildCount() > 0
                && firstRow.equals(((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString()));
        return list.getChildAt(0);
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point make a tap; idling past the double-tap timeout lets
        // the gesture detector report a single tap instead of waiting for a second.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    private static void longPressAndDrag(View view, float x, float y, float toX, float toY) {
        // the path overlay finds its points where it drew them last
        pixel(view, 0, 0);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the tap and long-press timeouts turns the down into a long press, which
        // grabs the path point before the move.
        idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 50);
        long now = SystemClock.uptimeMillis();
        // One move straight to the target and then up drops the point there.
        view.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static void drag(View view, float x, float y, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five even moves 20 ms apart; for example, a drag from x-100 to x+100 advances 40 px per
        // step.
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 5, y + (toY - y) * step / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static int pixel(View view, int x, int y) {
        // Renders the view through TestHost.draw and reads one ARGB pixel, so calling it also
        // forces a draw.
        return draw(view).getPixel(x, y);
    }

    private static void idle() {
        idleFor(20);
    }

    /** Waits for background work, letting the main looper run and the screen draw frames (scrolls run in draws). */
    private void await(Callable<Boolean> done) throws Exception {
        // Every poll idles and then redraws the whole window, because map scrolls and animations
        // advance only in draws; 20 is the limit passed to TestHost.await.
        TestHost.await("timed out", 20, () -> {
            idle();
            if (controller != null) {
                draw(controller.get().getWindow().getDecorView());
            }
        }, done);
    }
}
