/*
 * Runs map downloads through the app's screens: the boarding maps page, the Maps screen with one
 * tab per map kind, and the update offer on the main screen, all served by MapServer over a local
 * URL. The test does the host DownloadManager's work. request finds the enqueued request by the id
 * the app keeps in default preferences, hostReports sets progress fields, and hostCompletes copies
 * the URL into the destination, marks success and broadcasts completion, after which the app
 * checks the file's hash. setUp clears MapManagement's static listeners, current map and update
 * timer and replants one log tree, because these outlive each test's application.
 */
package com.galvovel.izurvive.data;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.Screenshots;
import com.galvovel.izurvive.TestHost;
import com.galvovel.izurvive.activity.BoardingActivity;
import com.galvovel.izurvive.activity.MainActivity;
import com.galvovel.izurvive.activity.MapFragment;
import com.galvovel.izurvive.activity.MapManagementFragment;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.util.CrashlyticsTree;

import org.junit.After;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.server.MapServer;
import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Map downloads as the user makes them, on the boarding maps page and the Maps screen, against the stand-in server.
 * The test plays the host's DownloadManager: it fetches an enqueued URL into the requested file, marks it successful
 * and broadcasts ACTION_DOWNLOAD_COMPLETE. The fallback download (OkHttp) runs for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapDownloadTest {

    /**
     * These paths are relative to the server root. serveInstead overrides what is served under
     * them, and the same path under stubs/standin/server is the local copy used for expected sizes
     * and hashes.
     */
    private static final String ISLAND_FILE = "maps/island_satellite.mbtiles", DESERT_FILE = "maps/desert_topographic.mbtiles";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * island is CSA and desert is DTO; MapManagement hands back the same instances, which is why
     * assertSame against getCurrentMap works.
     */
    private Map island, desert;
    /**
     * Set by whichever test or helper builds MainActivity; null until then.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestHost.startServer();
        // MapManagement's statics outlive a test's application: listeners, the current map, the version timer.
        Field listeners = MapManagement.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.Map<?, ?>) listeners.get(null)).clear();
        MapManagement.setCurrentMap(null);
        MapManagement.resetUpdateTimer();
        // Each test's App plants another log tree; keep the one the app starts with.
        Timber.uprootAll();
        Timber.plant(new CrashlyticsTree());
        island = MapManagement.findMapByUid("CSA");
        desert = MapManagement.findMapByUid("DTO");
    }

    @After
    public void stopServer() {
        MapServer.stop();
    }

    @Test
    public void boardingPageDownloadsBothMapsAndTheFirstReadyIsSelected() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<BoardingActivity> controller = Robolectric.buildActivity(BoardingActivity.class, launch).setup();
        BoardingActivity boarding = controller.get();
        settle();
        // next_button moves to the maps page, and idleFor(1000) gives the page change and the map
        // list time to load.
        boarding.findViewById(R.id.next_button).performClick();
        TestHost.idleFor(1000);
        // Header, then per kind a section and its map.
        RecyclerView list = boarding.findViewById(R.id.maps_recycler_view);
        // Positions are 0 for the header, 1 and 2 for the island section and card, and 3 and 4 for
        // the desert section and card.
        assertEquals("Island", ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals("Desert", ((TextView) list.findViewHolderForAdapterPosition(3).itemView).getText().toString());
        View islandCard = list.findViewHolderForAdapterPosition(2).itemView, desertCard = list.findViewHolderForAdapterPosition(4).itemView;
        islandCard.performClick();
        desertCard.performClick();
        settle();

        // The island reports 1 of 4 bytes, so its card reads 25%. The desert stays pending with a
        // total of -1 and shows only a visible progress bar.
        hostReports(island, DownloadManager.STATUS_RUNNING, 1, 4);
        hostReports(desert, DownloadManager.STATUS_PENDING, 0, -1);
        // The view holder is looked up again on each poll, so the check reads whatever view is
        // bound to position 2 at that moment.
        waitFor(() -> "25%".equals(((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.progress_textview)).getText().toString()));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.progress_bar).getVisibility());
        Screenshots.save(boarding, "boarding_downloading");

        // The island completes before the desert, and that order decides which map becomes
        // current.
        hostCompletes(island);
        hostCompletes(desert);
        for (int position : new int[]{2, 4}) {
            View card = list.findViewHolderForAdapterPosition(position).itemView;
            assertEquals(View.VISIBLE, card.findViewById(R.id.download_done).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.progress_bar).getVisibility());
        }
        // The first finished map became current; the second did not replace it.
        assertSame(island, MapManagement.getCurrentMap());
        Screenshots.save(boarding, "boarding_ready");

        // done_button ends boarding and asks for the main screen. The controller is destroyed
        // before MainActivity is built from that started intent, so only one activity is live.
        boarding.findViewById(R.id.done_button).performClick();
        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(boarding).getNextStartedActivity()).setup().get();
        settle();
        assertTrue(content() instanceof MapFragment);
        // The action bar title follows the current map, so it names the island.
        assertEquals(island.getName(), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void mapsScreenShowsKindsAndACardFollowsItsDownload() throws Exception {
        openMapsScreen();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Island", tabs.getTabAt(0).getText().toString());
        assertEquals("Desert", tabs.getTabAt(1).getText().toString());

        View card = card(island);
        assertEquals(View.VISIBLE, card.findViewById(R.id.download).getVisibility());
        card.findViewById(R.id.download).performClick();
        settle();
        // total is the local copy's size, and a third of it is reported; for example, a 3,000-byte
        // file reports 1,000, and the bar must hold exactly that value.
        long total = new File("stubs/standin/server", ISLAND_FILE).length();
        hostReports(island, DownloadManager.STATUS_RUNNING, total / 3, total);
        ProgressBar progress = card(island).findViewById(R.id.progress);
        // The bar must leave indeterminate mode, which happens once a known total is reported,
        // before its progress is compared.
        waitFor(() -> !progress.isIndeterminate() && progress.getProgress() == total / 3);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, card(island).findViewById(R.id.download).getVisibility());
        Screenshots.save(main, "maps_downloading");

        // With only the island finished, it becomes current, and its card swaps progress for
        // delete; update stays GONE because the file matches the server.
        hostCompletes(island);
        assertEquals(View.VISIBLE, card(island).findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.INVISIBLE, card(island).findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, card(island).findViewById(R.id.updateButton).getVisibility());
        assertSame(island, MapManagement.getCurrentMap());
        Screenshots.save(main, "maps_ready");
    }

    @Test
    public void tapOnAReadyMapSelectsItAndShowsTheMap() throws Exception {
        openMapsScreen();
        // download() asserts that each map is ready; the island finishes first and stays current
        // after the desert finishes.
        download(island);
        download(desert);
        assertSame(island, MapManagement.getCurrentMap());

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        settle();
        // card() searches the content frame for the map's title text, so the desert's tab page
        // must be selected and laid out first.
        card(desert).performClick();
        settle();
        assertSame(desert, MapManagement.getCurrentMap());
        assertTrue(content() instanceof MapFragment);
        assertEquals(desert.getName(), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void deletingTheCurrentMapSelectsTheNextReadyOne() throws Exception {
        openMapsScreen();
        download(island);
        download(desert);

        // Deleting the current island removes its file and moves the selection to the desert, the
        // other ready map.
        card(island).findViewById(R.id.deleteButton).performClick();
        settle();
        assertFalse(island.getFile().exists());
        assertFalse(MapManagement.isMapReady(island));
        assertSame(desert, MapManagement.getCurrentMap());
        assertEquals(View.VISIBLE, card(island).findViewById(R.id.download).getVisibility());
        assertEquals(View.INVISIBLE, card(island).findViewById(R.id.deleteButton).getVisibility());

        card(desert).findViewById(R.id.deleteButton).performClick();
        settle();
        // With no ready map left, the current map becomes null.
        assertNull(MapManagement.getCurrentMap());
    }

    @Test
    public void corruptDownloadIsReplacedThroughTheBackupUrl() throws Exception {
        // Only the island's primary path is overridden, so the first download gets bytes that fail
        // the hash check while its backup path still serves the real file.
        MapServer.serveInstead(ISLAND_FILE, "not a map".getBytes("UTF-8"));
        openMapsScreen();
        // The remote hash arrives in the background; without it there is nothing to compare, as
        // CoreDataTest shows, so the corrupt file would pass.
        waitFor(() -> island.getHashRemote() != null);

        card(island).findViewById(R.id.download).performClick();
        settle();
        // The log count is taken before completion, so lines written earlier do not distort the
        // difference.
        int handled = finishedDownloads(island);
        hostCompletes(island);
        waitFor(() -> MapManagement.isMapReady(island));
        // Three screens listen, yet the first result was checked once and one fallback download ran.
        assertEquals(handled + 2, finishedDownloads(island));
        assertEquals(md5(new File("stubs/standin/server", ISLAND_FILE)), md5(island.getFile()));
        // The flag records that the file came from the fallback download rather than
        // DownloadManager.
        assertTrue(island.isMapDownloadedByCustomDownloader());
        assertSame(island, MapManagement.getCurrentMap());
        waitFor(() -> card(island).findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
    }

    @Test
    public void downloadThatStaysCorruptFailsForGood() throws Exception {
        // The island's backup is missing, the desert's backup is as corrupt as the first result.
        MapServer.serveInstead(ISLAND_FILE, "not a map".getBytes("UTF-8"));
        MapServer.serveInstead("maps/backup/island_satellite.mbtiles", null);
        MapServer.serveInstead(DESERT_FILE, "not a map".getBytes("UTF-8"));
        MapServer.serveInstead("maps/backup/desert_topographic.mbtiles", "still not a map".getBytes("UTF-8"));
        openMapsScreen();
        waitFor(() -> island.getHashRemote() != null);

        // Both maps go through the same failure path: the error toast, no file, no running
        // download and not ready.
        for (Map map : Arrays.asList(island, desert)) {
            // The toast is reset for each map, so the desert's wait cannot be satisfied by the
            // island's toast.
            ShadowToast.reset();
            // startDownload is called directly, since no card is needed, and hostCompletes then
            // delivers the corrupt primary file.
            MapManagement.startDownload(map);
            hostCompletes(map);
            waitFor(() -> context.getString(R.string.message_map_download_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(map.getFile().exists());
            assertFalse(MapManagement.isDownloading(map));
            assertFalse(MapManagement.isMapReady(map));
        }
        // Neither map became current, and the island card offers its download again.
        assertNull(MapManagement.getCurrentMap());
        assertEquals(View.VISIBLE, card(island).findViewById(R.id.download).getVisibility());
    }

    @Test
    public void newerMapOnTheServerIsOfferedAndTaken() throws Exception {
        // Afterwards the desert is outdated, the island is up to date and current, and the update
        // dialog is showing.
        String oldHash = startWithAnOlder(desert, DESERT_FILE);
        String islandHash = md5(island.getFile());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dialog_map_update_available_message),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        // Accepting the offer removes only the outdated map's file and queues its download again.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The outdated desert's file is gone and downloaded again; the current island, up to date, stays.
        assertFalse(desert.getFile().exists());
        assertEquals(islandHash, md5(island.getFile()));
        hostCompletes(desert);
        String newHash = md5(desert.getFile());
        assertEquals(md5(new File("stubs/standin/server", DESERT_FILE)), newHash);
        // The older file was the real file followed by 1024 padding bytes, so the two hashes must
        // differ.
        assertFalse(oldHash.equals(newHash));
        assertTrue(MapManagement.isMapReady(desert));
        // Updating the desert does not change the current map.
        assertSame(island, MapManagement.getCurrentMap());
    }

    @Test
    public void outdatedMapCardOffersItsUpdate() throws Exception {
        startWithAnOlder(island, ISLAND_FILE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining leaves the outdated file in place, so the Maps screen then shows the island's
        // update button.
        main.showMapManagementFragment();
        settle();
        View update = card(island).findViewById(R.id.updateButton);
        assertEquals(View.VISIBLE, update.getVisibility());
        Screenshots.save(main, "maps_update");

        // The update button starts a new download of the same map; after completion the file
        // matches the server, and the card shows delete without update.
        update.performClick();
        settle();
        hostCompletes(island);
        assertEquals(md5(new File("stubs/standin/server", ISLAND_FILE)), md5(island.getFile()));
        assertEquals(View.GONE, card(island).findViewById(R.id.updateButton).getVisibility());
        assertEquals(View.VISIBLE, card(island).findViewById(R.id.deleteButton).getVisibility());
    }

    /**
     * From the app's start: the island and the desert are downloaded on the boarding page (the island first, so it is
     * current) while the server still has an older file of the given map (the app knows no hashes yet), then the
     * server lists the newer one and the main screen starts, offering it. Returns the older file's hash.
     */
    private String startWithAnOlder(Map outdated, String file) throws Exception {
        // Arrays.copyOf pads the copy with 1024 zero bytes, so the first download receives a file
        // whose hash differs from the real one.
        byte[] current = Files.readAllBytes(new File("stubs/standin/server", file).toPath());
        MapServer.serveInstead(file, Arrays.copyOf(current, current.length + 1024));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<BoardingActivity> controller = Robolectric.buildActivity(BoardingActivity.class, launch).setup();
        BoardingActivity boarding = controller.get();
        settle();
        boarding.findViewById(R.id.next_button).performClick();
        settle();
        RecyclerView list = boarding.findViewById(R.id.maps_recycler_view);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        // The island completes first, which makes it the current map.
        hostCompletes(island);
        hostCompletes(desert);
        boarding.findViewById(R.id.done_button).performClick();
        controller.pause().stop().destroy();
        // MapServer.reset returns to serving the real files, so the hash the main screen fetches
        // belongs to the newer file and the downloaded copy is now outdated.
        MapServer.reset();

        main = Robolectric.buildActivity(MainActivity.class, shadowOf(boarding).getNextStartedActivity()).setup().get();
        // The update offer appears only after the remote hashes come back, so the wait holds until
        // an AlertDialog is actually showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // This hashes the padded file that is still on disk.
        return md5(outdated.getFile());
    }

    // --- the app's screens ---

    private void openMapsScreen() throws Exception {
        // A fresh MainActivity each time; showMapManagementFragment then puts the Maps screen in
        // the content frame.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.showMapManagementFragment();
        settle();
        assertTrue(content() instanceof MapManagementFragment);
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The Maps screen's card of a map (the card whose title is the map's name). */
    private View card(Map map) {
        // find returns the TextView whose text is exactly the map's name, and the loop climbs its
        // parents to the enclosing card_view; if the name is not on screen, find returns null and
        // the loop throws NullPointerException.
        View title = find(main.findViewById(R.id.content_frame), map.getName());
        View view = title;
        while (view.getId() != R.id.card_view) view = (View) view.getParent();
        return view;
    }

    private static View find(View view, String text) {
        // Depth-first, returning the first match in child order, or null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A download as the app starts it, finished by the host. */
    private void download(Map map) throws Exception {
        MapManagement.startDownload(map);
        hostCompletes(map);
        assertTrue(MapManagement.isMapReady(map));
    }

    // --- the host's DownloadManager ---

    private DownloadManager.Request request(Map map) {
        // The app keeps the DownloadManager id under the map's download preference key; -1 means
        // it enqueued nothing for this map.
        long id = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getLong(map.getDownloadPreferenceID(), -1);
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    private void hostReports(Map map, int status, long bytes, long total) throws Exception {
        // Only the shadow request's status and byte fields change; settle then runs what the app
        // posted so its screens pick up the new values.
        ShadowDownloadManager.ShadowRequest request = shadowOf(request(map));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        settle();
    }

    /** Fetches the enqueued URL into the requested file, marks the download successful and says so. */
    private void hostCompletes(Map map) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(request(map));
        // The destination is the file URI the app requested, so the copy lands where the app will
        // look for the map.
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        // The enqueued URL is fetched for real, so the served bytes, including any serveInstead
        // override, decide whether the hash check passes.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setBytesSoFar(destination.length());
        request.setTotalSize(destination.length());
        // The broadcast carries the request id, which is how the app's receivers tell which map
        // finished.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        settle();
    }

    // --- helpers ---

    /** How many finished downloads of the map the app has checked (it logs each). */
    private static int finishedDownloads(Map map) {
        int count = 0;
        // Counts the lines ending in the app's download message for this map's name.
        for (String line : Crashlytics.getLoggedLines()) if (line.endsWith("Downloaded map " + map.getName())) count++;
        return count;
    }

    private static String md5(File file) throws Exception {
        return TestHost.md5(Files.readAllBytes(file.toPath()));
    }

    private static void settle() {
        TestHost.idle();
    }

    /** Waits for the background work (downloads, server answers), running what it posts to the main thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // TestHost.await repeats until the condition holds, running the main-thread work that
        // downloads and server answers post.
        TestHost.await(condition);
    }
}
