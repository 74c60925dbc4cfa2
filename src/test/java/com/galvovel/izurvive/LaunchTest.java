/*
 * Walks the user's first launch: it resolves the launcher intent, runs BoardingActivity through
 * its two pages and presses Done. It then starts the MainActivity that Done asked for and checks
 * that the map fragment fills content_frame. The main looper is paused, so TestHost.idle runs the
 * posted work after each step. Screenshots are taken between steps, and they need the native
 * graphics mode and the fixed 360x640dp xhdpi screen set by the annotations.
 */
package com.galvovel.izurvive;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galvovel.ginfo.pubg.R;
import com.galvovel.izurvive.activity.BoardingActivity;
import com.galvovel.izurvive.activity.MainActivity;
import com.galvovel.izurvive.activity.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a user does: the manifest's launcher, boarding, Done, the main screen.
 * `mvn test -Dtest=LaunchTest` is the README's start command; it leaves screenshots in target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Test
    public void launcherLeadsThroughBoardingToTheMap() throws Exception {
        // The device's shared storage is there, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // Resolved through the package manager, so this tests which activity the manifest marks as
        // launcher, not just that BoardingActivity exists.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(BoardingActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start, resume and its first layout, with the
        // launch intent as its intent.
        ActivityController<BoardingActivity> boarding = Robolectric.buildActivity(BoardingActivity.class, launch).setup();
        BoardingActivity activity = boarding.get();
        TestHost.idle();
        Screenshots.save(activity, "boarding_welcome");

        // Next must be pressed first; the assertion below shows that Done is visible once the
        // second page is showing.
        activity.findViewById(R.id.next_button).performClick();
        TestHost.idle();
        View done = activity.findViewById(R.id.done_button);
        assertEquals(View.VISIBLE, done.getVisibility());
        Screenshots.save(activity, "boarding_maps");
        done.performClick();
        // Done both finishes boarding and starts the next activity, which the shadow records
        // instead of launching.
        assertTrue(activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the recorded intent, so any extras that boarding put in reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.idle();
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof MapFragment);
        Screenshots.save(main, "main_map");
    }
}
