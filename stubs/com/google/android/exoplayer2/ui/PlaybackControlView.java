/*
 * Stand-in for ExoPlayer 2's ui.PlaybackControlView (no ExoPlayer release is served to this
 * build): a container for playback controls that shows and hides itself, hiding again after a
 * timeout, and keeps the player and the seek increments it was given.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;

public class PlaybackControlView extends FrameLayout {

    /**
     * Listener to be notified about changes of the visibility of the controls.
     */
    public interface VisibilityListener {

        /**
         * @param visibility The new visibility, VISIBLE or GONE.
         */
        void onVisibilityChange(int visibility);
    }

    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    public static final int DEFAULT_REWIND_MS = 5000;
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;

    private ExoPlayer player;
    private VisibilityListener visibilityListener;
    private int rewindMs = DEFAULT_REWIND_MS;
    private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
    private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;

    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        // No buttons or progress bar are inflated here, unlike ExoPlayer's view, which builds
        // play, pause, seek and progress controls from its layout.
        super(context, attrs);
    }

    /**
     * Sets the player to control; null detaches it.
     */
    public void setPlayer(ExoPlayer player) {
        // The player is only kept: nothing here listens to it or sends it commands, and the rewind
        // and fast-forward increments are never applied.
        this.player = player;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    /**
     * Returns the time after which the shown controls hide, in ms; 0 or less means never.
     */
    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    /**
     * Shows the controls and (re)starts the hide timeout.
     */
    public void show() {
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(getVisibility());
            }
        }
        hideAfterTimeout();
    }

    /**
     * Hides the controls.
     */
    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(getVisibility());
            }
        }
        removeCallbacks(hideAction);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideAction);
    }

    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }
}
