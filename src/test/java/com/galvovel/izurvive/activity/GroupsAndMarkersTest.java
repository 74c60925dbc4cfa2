/*
 * Drives groups and markers end to end. The tests work through MainActivity with ProfileFragment,
 * NewGroupActivity and the osmdroid map's gestures and dialogs, against MapServer on the app's
 * configured port, while also making HTTP calls of their own as a second client. setUp starts the
 * server and puts Cache, storage and the username into a known state; tearDown stops the activity,
 * the server and any Rx scheduler hooks. Each test starts MainActivity through start(), which
 * first makes CSA the current downloaded map. The tests then poll either the map's overlays or the
 * server until the expected state appears, because requests finish on other threads while the main
 * looper stays paused.
 */
package com.galvovel.izurvive.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.Screenshots;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.map.AnnotationOverlayItem;
import com.galvovel.izurvive.map.BoundedMapView;
import com.galvovel.izurvive.map.SharpItemizedIconDraggingOverlay;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.GroupColor;
import com.galvovel.izurvive.model.SkinPack;
import com.galvovel.izurvive.model.SkinType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import standin.server.MapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static com.galvovel.izurvive.TestHost.await;
import static com.galvovel.izurvive.TestHost.downloadedMap;
import static com.galvovel.izurvive.TestHost.idle;
import static com.galvovel.izurvive.TestHost.idleFor;
import static com.galvovel.izurvive.TestHost.reopenCache;
import static com.galvovel.izurvive.TestHost.startServer;
import static org.robolectric.Shadows.shadowOf;

/**
 * Groups and markers through the real screens (the Profile screen shown in content_frame, NewGroupActivity, the
 * map with its marker dialogs) against the stand-in server. "Another client" is the test talking HTTP to the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsAndMarkersTest {

    /**
     * Paths are appended to it with no separator, so the URL string must end in a slash.
     */
    private String base;
    /**
     * Set only by start(). It stays null in tests that never open MainActivity, which tearDown
     * allows for.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The intent that MainActivity started for a result, kept so that returnGroup can deliver
     * NewGroupActivity's answer to that same request.
     */
    private Intent groupRequest;

    @Before
    public void setUp() throws Exception {
        base = App.getContext().getString(R.string.server_base_url);
        // The server starts first, so the posts each test makes before opening a screen find it
        // listening.
        startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        reopenCache();
        Cache.getInstance().unlock();
        // App keeps the username in a static field, which outlives a single test; clearing it
        // stops one test's name from leaking into the next.
        setStatic(App.class, "username", null);
    }

    @After
    public void tearDown() {
        // The controller is stepped down in order before the server stops, so the activity does
        // not send requests to a closed port.
        if (controller != null) controller.pause().stop().destroy();
        MapServer.stop();
        // Undoes any computation-scheduler override that a test installed.
        RxJavaHooks.reset();
    }

    @Test
    public void profileKeepsTheUsernameAndCreatesAndJoinsGroupsTellingTheRefusalsApart() throws Exception {
        // The group Bears exists on the server before the app starts, so creating it can be
        // refused as taken while joining it succeeds.
        post("group/" + seg("Bears") + "/secret/" + seg("honey") + "/version/3.0", null); // another client's group
        MainActivity main = profile(start());
        EditText username = (EditText) main.findViewById(R.id.username);
        username.setText("Ranger");
        // Pressing Done on the keyboard is what saves the name; the assertion reads it back from
        // the default preferences.
        username.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ranger", PreferenceManager.getDefaultSharedPreferences(main).getString("preference_username", ""));

        NewGroupActivity create = openNewGroup(main);
        Screenshots.save(create, "new_group");
        // This refusal is checked straight after idle, without waiting, so it is decided before
        // any reply could come back from the server.
        submit(create, "Ow", "secret", R.id.create);
        assertEquals(View.VISIBLE, create.findViewById(R.id.group_name_error).getVisibility());
        submit(create, "Bears", "other", R.id.create);
        // This refusal needs the server's answer, so it is polled.
        awaitError(create, R.id.group_name_error, create.getString(R.string.message_group_create_already_exists, "Bears"));
        submit(create, "Owls", "secret", R.id.create);
        // A successful create finishes the activity; only after that is the result handed back.
        await(create::isFinishing);
        returnGroup(main, create);

        NewGroupActivity join = openNewGroup(main);
        // Owls is in the app's groups after the create, so joining it is refused as already
        // joined.
        submit(join, "Owls", "secret", R.id.join);
        awaitError(join, R.id.group_name_error, join.getString(R.string.message_group_already_joined, "Owls"));
        submit(join, "Bears", "wrong", R.id.join);
        awaitError(join, R.id.group_password_error, join.getString(R.string.message_group_join_wrong_password));
        submit(join, "Wolves", "howl", R.id.join);
        awaitError(join, R.id.group_name_error, join.getString(R.string.message_group_join_not_existent, "Wolves"));
        submit(join, "Bears", "honey", R.id.join);
        await(join::isFinishing);
        returnGroup(main, join);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.groups_recycler_view);
        // One group was created and one joined, so the list holds exactly two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        Screenshots.save(main, "profile_groups");
        reopenCache(); // read back from data.db
        // The order shows that groups come back in the order they were added: created first, then
        // joined.
        assertEquals("[Owls, Bears]", names(Cache.getInstance().getGroups()));
    }

    @Test
    public void colourAndVisibilityChosenOnTheProfileChangeWhatTheMapShows() throws Exception {
        joinedGroup(GroupColor.GREEN);
        // The same group has a marker on each map, but only CSA is current, so exactly one marker
        // is expected.
        postMarker("CSA", "Camp", 10, 20);
        postMarker("DTO", "Dune", 10, 20); // on another map
        MainActivity main = start();
        await(() -> markers(main).size() == 1);
        assertTrue(shows(markers(main).get(0), GroupColor.GREEN));

        profile(main);
        // row() takes the first child, which is Owls because it is the only group.
        row(main).findViewById(R.id.more).performClick();
        choosePopupItem(R.id.menu_color);
        DialogFragment colours = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("group_color_picker");
        RecyclerView grid = (RecyclerView) colours.getView().findViewById(R.id.color_recycler_view);
        // Cells are reached by the enum ordinal, so the adapter lists colours in GroupColor order.
        grid.findViewHolderForAdapterPosition(GroupColor.RED.ordinal()).itemView.findViewById(R.id.container).performClick();
        idle();
        // Each cell's fill keeps its own colour.
        for (GroupColor colour : GroupColor.values()) {
            RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(colour.ordinal());
            // Cells that are not laid out give null and are skipped, so only the visible ones are
            // checked.
            if (cell != null) assertEquals(colour.getColorCode(), ((GradientDrawable) cell.itemView
                    .findViewById(R.id.fill_color).getBackground()).getColor().getDefaultColor());
        }
        Screenshots.save(colours.getDialog().getWindow().getDecorView(), "group_colour_dialog");
        // Pressing OK saves the colour; going back to the map must show the same marker redrawn in
        // red and no longer in green.
        colours.getView().findViewById(R.id.positive_button).performClick();
        idle();
        main.showMapFragment();
        idle();
        assertEquals(1, markers(main).size());
        assertTrue(shows(markers(main).get(0), GroupColor.RED));
        assertFalse(shows(markers(main).get(0), GroupColor.GREEN));

        profile(main);
        // A single tap on the visibility control hides the group's markers from the map.
        row(main).findViewById(R.id.visibility).performClick();
        main.showMapFragment();
        idle();
        assertTrue(markers(main).isEmpty());
    }

    @Test
    public void longPressAddsAMarkerThatReachesTheServerAndATapDeletesIt() throws Exception {
        // The computation scheduler becomes a TestScheduler that nobody advances, so the periodic
        // reload never fires and cannot change the markers mid-test.
        RxJavaHooks.setOnComputationScheduler(s -> new TestScheduler()); // no marker reloads meanwhile
        joinedGroup(GroupColor.BLUE);
        App.setUsername("Scout");
        MainActivity main = start();
        BoundedMapView mapView = mapView(main);
        int x = mapView.getWidth() / 2, y = mapView.getHeight() / 2;
        // The geographic point under the centre is read before the press, to compare with the
        // coordinates that reach the server.
        GeoPoint pressed = (GeoPoint) mapView.getProjection().fromPixels(x, y);
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        // The looper is paused, so its clock must pass the long-press timeout (with 200 ms margin)
        // for the long-press callback to run.
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        touch(mapView, MotionEvent.ACTION_UP, x, y);
        idle();

        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_new_marker_dialog");
        View form = dialog.getView();
        RecyclerView types = (RecyclerView) form.findViewById(R.id.marker_type_recycler_view);
        // The fifth type's cell lies whole inside the dialog's type grid.
        View house = types.findViewHolderForAdapterPosition(AnnotationType.HOUSE.ordinal()).itemView;
        // Cells are placed by the adapter position of the enum ordinal; the cell must lie inside
        // the grid's width.
        assertTrue(house.getLeft() >= 0 && house.getRight() <= types.getWidth());
        // An empty name is refused and says why.
        ((EditText) form.findViewById(R.id.marker_name)).setText("");
        form.findViewById(R.id.positive_button).performClick();
        idle();
        TextView nameError = (TextView) form.findViewById(R.id.marker_name_error);
        assertEquals(View.VISIBLE, nameError.getVisibility());
        assertEquals(main.getString(R.string.message_marker_name_required), nameError.getText().toString());
        // The refused submit must not have added anything to the map.
        assertTrue(markers(main).isEmpty());
        types.findViewHolderForAdapterPosition(AnnotationType.TENT.ordinal()).itemView.performClick();
        ((EditText) form.findViewById(R.id.marker_name)).setText("Camp");
        idle();
        Screenshots.save(dialog.getDialog().getWindow().getDecorView(), "new_marker_dialog");
        form.findViewById(R.id.positive_button).performClick();
        idle();

        // The marker is polled on the server, since the app's POST completes on another thread.
        JSONObject camp = awaitServerMarker("Camp", m -> m != null);
        assertEquals(AnnotationType.toInt(AnnotationType.TENT), camp.getInt("type"));
        assertEquals("Scout", camp.getString("owners"));
        // Checked to 1e-5 degrees, so the marker lands where the long press was, not just
        // somewhere nearby.
        assertEquals(pressed.getLatitude(), camp.getJSONArray("coordinates").getDouble(0), 1e-5);
        assertEquals(pressed.getLongitude(), camp.getJSONArray("coordinates").getDouble(1), 1e-5);
        assertEquals(1, markers(main).size());
        Screenshots.save(main, "map_with_marker");

        // tap() waits past the double-tap timeout, so the single tap is reported and the delete
        // confirmation opens.
        tap(mapView, markers(main).get(0));
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fragment_annotation_delete_dialog");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        awaitServerMarker("Camp", m -> m == null);
        assertTrue(markers(main).isEmpty());
    }

    @Test
    public void draggingAMarkerPostsItsNewPosition() throws Exception {
        joinedGroup(GroupColor.ORANGE);
        GeoPoint start = new GeoPoint(10.0, 20.0);
        postMarker("CSA", "Camp", start.getLatitude(), start.getLongitude());
        MainActivity main = start();
        BoundedMapView mapView = mapView(main);
        await(() -> markers(main).size() == 1);
        // The marker's picture is found only after the marker shows, since its projection and
        // bitmap size are needed.
        Point at = at(mapView, markers(main).get(0));

        // A second finger during the drag puts the marker back.
        touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y);
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        // During the long press the marker is taken off the overlay while it is being dragged, so
        // the overlays list none.
        assertTrue(markers(main).isEmpty());
        secondFinger(mapView, at);
        // The second pointer cancels the drag and the marker returns where it was.
        assertEquals(1, markers(main).size());
        assertEquals(View.GONE, main.findViewById(R.id.annotation_drag).getVisibility());

        touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y);
        idleFor(ViewConfiguration.getLongPressTimeout() + 200);
        // The move is 60 px right and 80 px down before release, so both latitude and longitude
        // change.
        touch(mapView, MotionEvent.ACTION_MOVE, at.x + 60, at.y + 80);
        touch(mapView, MotionEvent.ACTION_UP, at.x + 60, at.y + 80);
        idle();

        // The check waits for a latitude other than the starting 10.0, so the original post does
        // not count as the result.
        JSONObject moved = awaitServerMarker("Camp", m -> m != null && m.optJSONArray("coordinates").optDouble(0) != 10.0);
        // The new longitude must differ by more than 1e-3 degrees from the start.
        assertNotEquals(start.getLongitude(), moved.getJSONArray("coordinates").getDouble(1), 1e-3);
        assertEquals(1, markers(main).size());
    }

    @Test
    public void everyThirtySecondsTheMapReloadsTheGroupsMarkersFromTheServer() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Every computation-scheduler request returns the same clock, so the test decides when
        // each 30 s tick happens.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        joinedGroup(GroupColor.YELLOW);
        MainActivity main = start();
        // triggerActions runs what is due at time zero, which is the first reload.
        clock.triggerActions();
        idle();
        await(() -> Cache.getInstance().isUnlocked()); // the first reload, with nothing to bring, has ended
        // The marker is posted only after the first reload has ended, so only the next tick can
        // bring it.
        postMarker("CSA", "Truck", -10, 30);

        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the tick: the reload sends its request
        Thread.sleep(500); // the answer waits for the main thread, with a garbage collection meanwhile
        System.gc();
        await(() -> markers(main).size() == 1);
        assertEquals("Truck", markers(main).get(0).getAnnotation().getName());
        Screenshots.save(main, "map_reloaded_marker");

        // Another client deletes Truck and adds Tent. The next tick must replace the map's marker
        // instead of adding a second one.
        http("DELETE", "position/" + seg("Owls") + "/secret/" + seg("secret") + "/name/" + seg("Truck") + "/map/CSA/version/3.0", null);
        postMarker("CSA", "Tent", 10, -30);
        clock.advanceTimeBy(30, TimeUnit.SECONDS);
        await(() -> markers(main).size() == 1 && markers(main).get(0).getAnnotation().getName().equals("Tent"));
        // Pausing first ends the activity's active state before Cache is read back from the
        // database, which must then hold only Tent.
        controller.pause();
        reopenCache(); // read back from data.db
        assertEquals("Tent", Cache.getInstance().getAnnotations().iterator().next().getName());
        assertEquals(1, Cache.getInstance().getAnnotations().size());
    }

    @Test
    public void leavingAGroupTakesItsOwnMarkersOffTheServerAndSharingSendsItsCredentials() throws Exception {
        RxJavaHooks.setOnComputationScheduler(s -> new TestScheduler()); // no marker reloads meanwhile
        Group group = joinedGroup(GroupColor.GREY);
        App.setUsername("Scout");
        MainActivity main = start();
        ((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).addAnnotation(marker(group, "Camp", 10, 20));
        postMarker("CSA", "Truck", -10, 30);
        awaitServerMarker("Camp", m -> m != null);
        profile(main);

        row(main).findViewById(R.id.more).performClick();
        // The share item starts a send intent on the application, which the shadow records instead
        // of showing a chooser.
        choosePopupItem(R.id.menu_share);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Owls"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("secret"));

        row(main).findViewById(R.id.more).performClick();
        choosePopupItem(R.id.menu_delete);
        // Leaving removes only the markers this user owns from the server; the other client's
        // Truck stays.
        awaitServerMarker("Camp", m -> m == null);
        awaitServerMarker("Truck", m -> m != null);
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.groups_recycler_view)).getAdapter().getItemCount());
        reopenCache();
        // The group must be gone from the database as well as from the list.
        assertTrue(Cache.getInstance().getGroups().isEmpty());
    }

    @Test
    public void everySkinTheDialogCanOfferHasArtInEveryGroupColour() {
        List<SkinType> skins = new ArrayList<>();
        skins.add(SkinType.DEFAULT);
        // Collects the default skin and every skin of every pack, which are the ones the marker
        // dialog can offer.
        for (SkinPack pack : App.getPackManager().getPacks()) skins.addAll(pack.getSkinTypes());
        for (SkinType skin : skins) {
            for (GroupColor colour : GroupColor.values()) {
                // getIdentifier returns 0 when no drawable of that name exists. The first argument
                // is the failure message, so a failure names the missing drawable.
                assertNotEquals(skin.getDrawableIdentifier(colour), 0, App.getContext().getResources()
                        .getIdentifier(skin.getDrawableIdentifier(colour), "drawable", App.getContext().getPackageName()));
            }
        }
        // The two premium skins are named as their art is.
        assertEquals(App.getContext().getString(R.string.marker_skin_premium_legacy), SkinType.PREMIUM_LEGACY.getDisplayName());
        assertEquals(App.getContext().getString(R.string.marker_skin_premium), SkinType.PREMIUM.getDisplayName());
    }

    // --- the app's screens

    private MainActivity start() throws Exception {
        // The map must be downloaded and current before MainActivity is built, so the map fragment
        // opens on CSA.
        downloadedMap("CSA");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Shows the Profile screen in content_frame the way the drawer's item does. */
    private static MainActivity profile(MainActivity main) throws Exception {
        // switchContent is private in MainActivity, so it is reached through reflection with the
        // same fragment that the drawer would show.
        Method switchContent = MainActivity.class.getDeclaredMethod("switchContent", Fragment.class);
        switchContent.setAccessible(true);
        switchContent.invoke(main, new ProfileFragment());
        idle();
        return main;
    }

    private NewGroupActivity openNewGroup(MainActivity main) throws Exception {
        View fab = main.findViewById(R.id.fab);
        // The button may appear only after the profile's content has loaded, so the test waits for
        // it before clicking.
        await(() -> fab.getVisibility() == View.VISIBLE);
        fab.performClick();
        // The shadow records startActivityForResult without launching anything. The test builds
        // NewGroupActivity from that same intent and pauses and stops MainActivity, as if it were
        // covered.
        groupRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        controller.pause().stop();
        return Robolectric.buildActivity(NewGroupActivity.class, groupRequest).setup().get();
    }

    private void returnGroup(MainActivity main, NewGroupActivity done) {
        // Restart, result and resume follow the order in which a returning activity receives
        // onActivityResult.
        controller.restart();
        shadowOf(main).receiveResult(groupRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        controller.resume();
        idle();
    }

    private static void submit(NewGroupActivity activity, String name, String password, int button) {
        ((EditText) activity.findViewById(R.id.group_name)).setText(name);
        ((EditText) activity.findViewById(R.id.group_password)).setText(password);
        activity.findViewById(button).performClick();
        idle();
    }

    private static void awaitError(NewGroupActivity activity, int id, String expected) throws Exception {
        TextView error = (TextView) activity.findViewById(id);
        await(() -> error.getVisibility() == View.VISIBLE && expected.equals(error.getText().toString()));
    }

    private static View row(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.groups_recycler_view)).getChildAt(0);
    }

    private static void choosePopupItem(int itemId) {
        idle();
        // Robolectric keeps the popup that was shown last; its ListView is found anywhere inside
        // the content view.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click is passed with a null view and the menu item id as row id, which is
                // enough for the popup's click listener. Every row whose id matches is clicked.
                list.performItemClick(null, i, itemId);
            }
        }
        idle();
    }

    private static ListView find(View view) {
        // Depth-first search; the first ListView found wins, and null means there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static BoundedMapView mapView(MainActivity activity) {
        // The map view is the first child that the fragment adds to map_container.
        return (BoundedMapView) ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
    }

    private static List<AnnotationOverlayItem> markers(MainActivity main) {
        List<AnnotationOverlayItem> items = new ArrayList<>();
        // Items from every dragging overlay are collected, so markers from several overlays all
        // count.
        for (Overlay overlay : mapView(main).getOverlays()) {
            if (overlay instanceof SharpItemizedIconDraggingOverlay) {
                SharpItemizedIconDraggingOverlay<?> markers = (SharpItemizedIconDraggingOverlay<?>) overlay;
                for (int i = 0; i < markers.size(); i++) items.add((AnnotationOverlayItem) markers.getItem(i));
            }
        }
        return items;
    }

    /** True when many pixels of the marker's picture have the group colour. */
    private static boolean shows(AnnotationOverlayItem item, GroupColor colour) {
        // The bitmap is the one the map draws for the marker, so this tests what the user would
        // see.
        Bitmap bitmap = item.getBitmap();
        int near = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y), c = colour.getColorCode();
                // A pixel counts when it is more than half opaque and its red, green and blue
                // differences sum to under 30; for example, (250,10,10) against (255,0,0) sums to
                // 25.
                if (Color.alpha(p) > 128 && Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c))
                        + Math.abs(Color.blue(p) - Color.blue(c)) < 30) near++;
            }
        }
        // More than 50 such pixels, so a stray pixel or an anti-aliased edge alone does not count
        // as the colour.
        return near > 50;
    }

    private static Point at(BoundedMapView mapView, AnnotationOverlayItem item) {
        Point point = mapView.getProjection().toPixels(item.getPoint(), null);
        // The touch goes a quarter of the bitmap's height above the projected point, onto the
        // marker's picture.
        point.y -= item.getBitmap().getHeight() / 4;
        return point;
    }

    private static void tap(BoundedMapView mapView, AnnotationOverlayItem item) {
        Point at = at(mapView, item);
        touch(mapView, MotionEvent.ACTION_DOWN, at.x, at.y);
        touch(mapView, MotionEvent.ACTION_UP, at.x, at.y);
        // Waits past the double-tap timeout so the gesture detector reports a single confirmed
        // tap.
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /**
     * Shared by touch and secondFinger: set on each ACTION_DOWN, so every later event of the
     * gesture carries the same down time.
     */
    private static long downTime;

    /** A second pointer goes down beside the first and both lift again. */
    private static void secondFinger(View view, Point at) {
        // Pointer ids 0 and 1. The second finger is 100 px to the right of the first, on the same
        // row.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] places = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        places[0].x = at.x;
        places[0].y = at.y;
        places[1].x = at.x + 100;
        places[1].y = at.y;
        for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            // The pointer index 1 is shifted into the action, marking the second finger as the one
            // that goes down and then up. The trailing arguments set meta and button state 0,
            // precision 1, and no device, edge flags, source or flags.
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, places, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // Lifts the first finger too, ending the gesture the way a user would.
        touch(view, MotionEvent.ACTION_UP, at.x, at.y);
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // One-pointer events carry only coordinates and meta state 0. Each event is recycled right
        // after dispatch, so it must not be kept.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // --- data and the stand-in server

    /** Group Owls as the app keeps it after joining; the server knows it. */
    private Group joinedGroup(GroupColor colour) throws Exception {
        // The group is made on the server as another client and stored in Cache directly, skipping
        // NewGroupActivity; both sides then agree that Owls exists.
        post("group/" + seg("Owls") + "/secret/" + seg("secret") + "/version/3.0", null);
        Group group = new Group("Owls", "secret", colour, true);
        Cache.getInstance().addGroup(group);
        return group;
    }

    private static Annotation marker(Group group, String name, double lat, double lon) {
        // A TENT marker with the default skin, owned by Scout on map CSA, ready for
        // MapFragment.addAnnotation.
        Annotation annotation = new Annotation(AnnotationType.TENT, group, SkinType.DEFAULT);
        annotation.setName(name);
        annotation.setOwner("Scout");
        annotation.setMapIdentifier("CSA");
        annotation.setCoordinate(new GeoPoint(lat, lon));
        return annotation;
    }

    /** Another client posts a marker to group Owls on a map. */
    private void postMarker(String map, String name, double lat, double lon) throws Exception {
        // The secret is encoded with seg in the JSON body just as in paths, while the group name
        // goes in plain. The owner Other is not the app's user, so leaving the group does not
        // remove these markers.
        post("position", new JSONObject().put("name", name).put("coordinates", new JSONArray().put(lat).put(lon))
                .put("type", 2).put("owners", "Other").put("map", map).put("skinType", 0)
                .put("group", "Owls").put("secret", seg("secret")).toString());
    }

    /** Waits until the server's marker of that name in group Owls (null when absent) passes the check; returns it. */
    private JSONObject awaitServerMarker(String name, Predicate<JSONObject> check) throws Exception {
        // The same 10 s limit as TestHost.await, but every round asks the server again.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            JSONArray positions = new JSONObject(http("GET", "position/" + seg("Owls") + "/secret/" + seg("secret")
                    + "/version/3.0", null)).getJSONArray("positions");
            JSONObject found = null;
            for (int i = 0; i < positions.length(); i++) {
                // If several markers share the name, the last one in the list is returned.
                if (positions.getJSONObject(i).getString("name").equals(name)) found = positions.getJSONObject(i);
            }
            if (check.test(found)) return found;
            assertTrue("server's " + name + " stayed " + found, System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling between polls lets the app's main-thread callbacks run, so its own requests
            // continue.
            idle();
        }
    }

    private void post(String path, String json) throws Exception {
        http("POST", path, json);
    }

    private String http(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Read byte by byte to the end of the stream, then decoded as UTF-8 as a whole, so
            // characters spread over several bytes stay intact.
            for (int b; (b = in.read()) != -1; ) out.write(b);
        }
        return out.toString("UTF-8");
    }

    /** A path segment as the app sends it (Base64, '/' and '+' as %2F and %2B). */
    private static String seg(String value) {
        // Standard Base64 with '=' padding kept; only '/' and '+' are percent-encoded, because
        // they would otherwise break or change the path.
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))
                .replace("/", "%2F").replace("+", "%2B");
    }

    // --- plumbing

    private static String names(List<Group> groups) {
        List<String> names = new ArrayList<>();
        for (Group group : groups) names.add(group.getName());
        // Gives the list's string form, for example [Owls, Bears], so the order of groups is
        // compared too.
        return names.toString();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target works only for static fields; an instance field would throw
        // NullPointerException.
        field.set(null, value);
    }
}
