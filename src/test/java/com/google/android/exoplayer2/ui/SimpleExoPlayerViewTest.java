/*
 * Checks under Robolectric that SimpleExoPlayerView passes its own SurfaceView to the player in
 * setPlayer, and that each touch toggles the controller, which also hides by itself once its
 * timeout runs out.
 */
package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.galvovel.ginfo.pubg.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SimpleExoPlayerViewTest {

    @Test
    public void viewAttachesItsSurfaceAndShowsTheControllerOnTouch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.exo_player_sample);
        SimpleExoPlayerView view = activity.findViewById(R.id.player_view);
        // An array of one element lets the anonymous subclass record the argument, because a local
        // variable captured by that class cannot be reassigned.
        final SurfaceView[] attached = new SurfaceView[1];
        // A player that is playing, so the controller comes and goes rather than staying up.
        SimpleExoPlayer player = new SimpleExoPlayer() {
            @Override
            public void setVideoSurfaceView(SurfaceView surfaceView) {
                attached[0] = surfaceView;
                super.setVideoSurfaceView(surfaceView);
            }

            @Override
            public int getPlaybackState() {
                return ExoPlayer.STATE_READY;
            }

            @Override
            public boolean getPlayWhenReady() {
                return true;
            }
        };

        view.setPlayer(player);
        // The surface the player received must be the same instance the view exposes.
        assertSame(view.getVideoSurfaceView(), attached[0]);
        View controller = view.findViewById(R.id.control);
        // The controller starts hidden, before any touch.
        assertEquals(View.GONE, controller.getVisibility());

        touch(view);
        assertEquals(View.VISIBLE, controller.getVisibility());
        touch(view);
        assertEquals(View.GONE, controller.getVisibility());
        // Shown again, it hides by itself after the layout's show_timeout.
        touch(view);
        // idleFor moves the main looper's clock forward and runs the tasks that fall due. The
        // controller is still visible after 1900 ms and gone after 2100 ms, so the hide timeout is
        // more than 1900 ms and at most 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(View.VISIBLE, controller.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, controller.getVisibility());
    }

    /**
     * Sends only ACTION_DOWN with no ACTION_UP, so the toggles above come from the down event
     * alone.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
    }
}
