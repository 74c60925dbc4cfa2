/*
 * Gathers the helpers that the Robolectric tests share. They run the paused main looper, or move
 * its clock forward, and they poll for work finishing on other threads. They also draw views into
 * bitmaps, set Cache's static flag through reflection, and lay a sample map file down as a
 * finished download. Finally they start MapServer on the port from the app's server URL.
 * Everything is static, and all of it acts on the one main looper and application of the current
 * test.
 */
package com.galvovel.izurvive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.App;
import com.galvovel.izurvive.data.Cache;
import com.galvovel.izurvive.data.MapManagement;
import com.galvovel.izurvive.model.Map;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.server.MapServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the device and its host would: run the main looper, wait for background work, leave a map
 * downloaded, run the stand-in server.
 */
public final class TestHost {

    /** A pause between two checks of a wait, or what runs the main thread meanwhile. */
    public interface Step {
        /**
         * Allowed to throw, so a step can itself wait or assert.
         */
        void run() throws Exception;
    }

    private TestHost() {
    }

    /** Runs what is due on the (paused) main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits up to 10 s for background work, pausing 20 ms and idling the main looper between checks. */
    public static void await(Callable<Boolean> done) throws Exception {
        // The default step idles the main looper, so callbacks that background threads post back
        // to the main thread still run while the test waits.
        await("timed out", 20, TestHost::idle, done);
    }

    /** Waits up to 10 s for background work, pausing pauseMillis and then running step between checks. */
    public static void await(String message, long pauseMillis, Step step, Callable<Boolean> done) throws Exception {
        // The deadline is fixed at 10 s whatever pauseMillis is. With a 20 ms pause, that allows
        // roughly 500 checks.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // The deadline is checked only after a failed check, so a condition that is already
            // true returns without sleeping.
            assertTrue(message, System.currentTimeMillis() < end);
            Thread.sleep(pauseMillis);
            step.run();
        }
    }

    /** Runs step up to 100 times until the condition holds, then asserts it. */
    public static void waitFor(Step step, Callable<Boolean> condition) throws Exception {
        // The count is bounded rather than timed: at most 100 steps. The condition is called once
        // more afterwards, so the assertion reports its final state.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            step.run();
        }
        assertTrue(condition.call());
    }

    /** Draws the view into a fresh bitmap, as a frame would (animations and scrolls move on in draws). */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Cache keeps its database helper statically; this makes it open the (current application's) data.db again. */
    public static void reopenCache() throws Exception {
        // Only the private static flag named initialized is set, and set to true. A null target
        // works only because the field is static; on an instance field setBoolean would throw
        // NullPointerException.
        Field initialized = Cache.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, true);
    }

    /**
     * The map downloaded as the app's own downloader leaves it, on mounted storage: the stand-in server's sample file
     * (stubs/standin/server/maps) at map.getFile(), and the downloader's flag. Made the current map.
     */
    public static Map downloadedMap(String uid) throws Exception {
        // Mounted storage is set before map.getFile() is used, so the file path is worked out with
        // the external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map map = MapManagement.findMapByUid(uid);
        map.getFile().getParentFile().mkdirs();
        // The sample is found under the relative stubs directory through the map's location path.
        // REPLACE_EXISTING keeps repeat runs from failing on a file left by an earlier test.
        Files.copy(new File("stubs/standin/server/maps", map.getLocationPath()).toPath(), map.getFile().toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The flag that the downloader sets is written too, so the app sees the file as fully
        // downloaded rather than just present.
        map.savedMapDownloadedByCustomDownloader(true);
        MapManagement.setCurrentMap(map);
        return map;
    }

    public static String md5(byte[] content) throws Exception {
        // Signum 1 keeps the digest positive even when its first bit is set. %032x pads with
        // leading zeros, so the result is always 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    /** The stand-in server at the port of the app's server_base_url. */
    public static void startServer() throws Exception {
        startServer(0);
    }

    /** The same, waiting up to patienceMillis while another test run holds the port. */
    public static void startServer(long patienceMillis) throws Exception {
        // server_base_url must name its port explicitly; otherwise URI.getPort returns -1.
        int port = URI.create(App.getContext().getString(R.string.server_base_url)).getPort();
        // Thread.sleep(200) is the loop's update, so it runs only after a BindException was
        // caught; a successful start returns at once.
        for (long end = System.currentTimeMillis() + patienceMillis; ; Thread.sleep(200)) {
            try {
                MapServer.start(port);
                return;
            } catch (BindException e) {
                // With no patience, the first BindException goes straight to the caller. Otherwise
                // the start is retried every 200 ms until the deadline, when the assertion fails.
                if (patienceMillis == 0) throw e;
                assertTrue("port " + port + " stays taken", System.currentTimeMillis() < end);
            }
        }
    }
}
