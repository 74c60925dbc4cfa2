/*
 * Runs RequestManager's group, marker, app-version and map-version requests against a MapServer
 * started before each test and stopped after it. Every callback lands in one Answers recorder as a
 * text line. Answers.next() waits, running TestHost.idle between checks, until a line appears and
 * then takes the oldest one, so each request with a callback needs exactly one next() in call
 * order, or later assertions read the wrong line. Requests without a callback (posting and
 * deleting markers, map versions) are checked by polling: positions fetches again until the server
 * lists the expected count, and await waits for a condition.
 */
package com.galvovel.izurvive.network;

import com.crashlytics.android.Crashlytics;
import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.TestHost;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.model.Annotation;
import com.galvovel.izurvive.model.AnnotationType;
import com.galvovel.izurvive.model.Group;
import com.galvovel.izurvive.model.Map;
import com.galvovel.izurvive.model.SkinType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.server.MapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.galvovel.izurvive.TestHost.idle;
import static com.galvovel.izurvive.TestHost.md5;
import static com.galvovel.izurvive.TestHost.reopenCache;

/**
 * RequestManager's calls against the stand-in server (stubs/standin/server), at the base URL of the app's setting.
 * The test's own callback object stands in for the screens. Names and passwords are chosen so that their Base64
 * holds '/' and '+', which the app sends as %2F and %2B.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {

    /**
     * Each test that creates this group expects "created", so every test relies on starting with a
     * server that holds no groups.
     */
    private static final String NAME = "Night Owls ~?", PASSWORD = "hunter~>?2";

    /**
     * JUnit makes a new test-class instance for every test method, so each test gets an empty
     * recorder and no lines carry over from another test.
     */
    private final Answers answers = new Answers();

    @Before
    public void startServer() throws Exception {
        TestHost.startServer();
        reopenCache();
    }

    @After
    public void stopServer() {
        // Stopped after every test, so the next test's startServer begins with a fresh server.
        MapServer.stop();
    }

    @Test
    public void groupIsCreatedOnceAndJoinedOnlyWithItsPassword() throws Exception {
        RequestManager.createGroup(new Group(NAME, PASSWORD), answers);
        assertEquals("created " + NAME, answers.next());
        // The same name with a different password is still refused, so a name can be created only
        // once whatever the password.
        RequestManager.createGroup(new Group(NAME, "another"), answers);
        assertEquals("rejected " + NAME, answers.next());

        // Validation has three outcomes: right password, wrong password and unknown name.
        RequestManager.validateGroup(new Group(NAME, PASSWORD), answers);
        assertEquals("valid " + NAME, answers.next());
        RequestManager.validateGroup(new Group(NAME, "wrong"), answers);
        assertEquals("wrong password " + NAME, answers.next());
        RequestManager.validateGroup(new Group("Nobody", PASSWORD), answers);
        assertEquals("not found Nobody", answers.next());
    }

    @Test
    public void postedMarkersAreReadBackAndADeletedOneIsGone() throws Exception {
        Group group = new Group(NAME, PASSWORD);
        Cache.getInstance().addGroup(group);
        RequestManager.createGroup(group, answers);
        assertEquals("created " + NAME, answers.next());
        // Matches the owner that marker() sets on every annotation.
        App.setUsername("Scout");
        Annotation tent = marker(group, "Tent ?>?", AnnotationType.TENT, 12.5, -40.25, SkinType.MEDIC);
        Annotation car = marker(group, "Car ~~", AnnotationType.VEHICLE, -3.75, 101.0, SkinType.DEFAULT);

        RequestManager.postAnnotation(App.getContext(), tent);
        RequestManager.postAnnotation(App.getContext(), car);
        // The two posts give no callback, so positions keeps fetching until both appear or its
        // deadline passes.
        Set<Annotation> read = positions(group, 2);
        assertEquals(new HashSet<>(Arrays.asList(tent, car)), read);
        for (Annotation a : read) {
            if (a.equals(tent)) {
                // assertSame, not equals: markers read back must carry the very Group object that
                // was put in the cache.
                assertSame(group, a.getGroup());
                assertEquals(12.5, a.getCoordinate().getLatitude(), 1e-6);
                assertEquals(-40.25, a.getCoordinate().getLongitude(), 1e-6);
                // Skins are compared by id rather than as SkinType objects.
                assertEquals(SkinType.MEDIC.getId(), a.getSkinType().getId());
            }
        }

        RequestManager.deleteAnnotation(App.getContext(), tent);
        // After the delete, polls until exactly one marker remains and checks that it is the car.
        assertEquals(new HashSet<>(Arrays.asList(car)), positions(group, 1));
    }

    @Test
    public void appVersionIsTooLowOnlyWhenTheServerRequiresAHigherOne() throws Exception {
        // Required versions of 3.5 and then 3.0 give opposite outcomes, so the two values bracket
        // the app's own version.
        MapServer.setRequiredVersion(3.5);
        RequestManager.validateAppVersion(answers);
        assertEquals("version too low", answers.next());

        MapServer.setRequiredVersion(3.0);
        // Takes the log size before the call, so only lines logged after it are searched.
        final int logged = Crashlytics.getLoggedLines().size();
        RequestManager.validateAppVersion(answers);
        // An acceptable version gives no callback, so this log line is the only sign that the
        // request finished. The Crashlytics class here records lines only after an enabled kit has
        // been started, so this wait times out unless the app has started one.
        await(() -> String.valueOf(Crashlytics.getLoggedLines().subList(logged, Crashlytics.getLoggedLines().size()))
                .contains("App version is fine"));
        // Runs any pending work first, so a late callback would still show up in events before the
        // check.
        idle();
        assertTrue(answers.events.isEmpty());
    }

    @Test
    public void refreshedMapVersionsGiveEachMapTheServersHashAndBackupUrl() throws Exception {
        MapManagement.resetUpdateTimer();
        MapManagement.refreshMapVersions();

        String base = App.getContext().getString(R.string.server_base_url);
        for (Map map : MapManagement.getMaps()) {
            // Hashes arrive in the background, one wait per map.
            await(() -> map.getHashRemote() != null);
            // The path is relative to the working directory, so the test must run from the project
            // root to find the served map files.
            byte[] file = Files.readAllBytes(new File("stubs/standin/server/maps", map.getLocationPath()).toPath());
            assertEquals(md5(file), map.getHashRemote());
            // The backup URL is base + "maps/backup/" + location path, so for a path "a.bin" it is
            // the base URL followed directly by "maps/backup/a.bin"; this only forms a proper path
            // if the base URL ends with '/'.
            assertEquals(base + "maps/backup/" + map.getLocationPath(), map.getDownloadBackupUrl());
        }
    }

    @Test
    public void reloadOfAGroupTheServerRefusesFailsAndUnlocksTheCache() throws Exception {
        RequestManager.createGroup(new Group(NAME, PASSWORD), answers);
        assertEquals("created " + NAME, answers.next());
        // The cached copy has a password the server does not know, so reloading this group is
        // refused.
        Cache.getInstance().addGroup(new Group(NAME, "changed"));
        // Locking first shows that the failure path unlocks the cache and does not leave it held.
        Cache.getInstance().lock();

        RequestManager.fetchAllPositions(answers);
        assertEquals("load failed", answers.next());
        assertTrue(Cache.getInstance().isUnlocked());
    }

    private static Annotation marker(Group group, String name, AnnotationType type, double lat, double lon, SkinType skin) {
        Annotation annotation = new Annotation(type, group, skin);
        annotation.setName(name);
        annotation.setOwner("Scout");
        annotation.setMapIdentifier("CSA");
        annotation.setCoordinate(new GeoPoint(lat, lon));
        return annotation;
    }

    /** Reads the group's markers until the server lists the expected number (the posts run in the background). */
    private Set<Annotation> positions(Group group, int expected) throws Exception {
        // Deadline of 10 seconds. When it passes, the latest set is returned as it is, so the
        // caller's equality check reports the mismatch and the test does not loop forever.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            RequestManager.fetchGroupPositions(answers, group);
            // Each fetch uses up its own "loaded" line. A "load failed" answer fails here at once
            // and is not retried.
            assertEquals("loaded " + group.getName(), answers.next());
            // answers.loaded is replaced on every callback, so this is the set from the latest
            // fetch.
            if (answers.loaded.size() == expected || System.currentTimeMillis() > end) return answers.loaded;
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        TestHost.await("no answer from the server", 10, TestHost::idle, done);
    }

    /** Records each callback of RequestManager as a line. */
    private static class Answers implements RequestManagerGroupCallback, RequestManagerCallback {
        final List<String> events = new ArrayList<>();
        Set<Annotation> loaded;

        String next() throws Exception {
            await(() -> !events.isEmpty());
            // Removes from the front, so lines come out in the order the callbacks arrived.
            return events.remove(0);
        }

        public void onGroupCreated(Group g) { events.add("created " + g.getName()); }
        public void onGroupCreationRejected(Group g) { events.add("rejected " + g.getName()); }
        public void onGroupCreateFailed(Group g) { events.add("create failed " + g.getName()); }
        public void onGroupValid(Group g) { events.add("valid " + g.getName()); }
        public void onGroupWrongPassword(Group g) { events.add("wrong password " + g.getName()); }
        public void onGroupNotFound(Group g) { events.add("not found " + g.getName()); }
        public void onGroupValidationFailed(Group g) { events.add("validation failed " + g.getName()); }
        public void onAnnotationsLoaded(Group g, Set<Annotation> annotations) {
            loaded = annotations;
            events.add("loaded " + g.getName());
        }
        public void onLoadFailed() { events.add("load failed"); }
        public void onAppVersionTooLow() { events.add("version too low"); }
    }
}
