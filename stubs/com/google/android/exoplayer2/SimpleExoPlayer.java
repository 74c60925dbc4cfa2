/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (no ExoPlayer release is served to this build).
 * It holds what SimpleExoPlayerView attaches to it (the video output, the listeners) and the
 * playback state; it has no renderers and plays no media, so it stays idle and not playing.
 */
package com.google.android.exoplayer2;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.text.TextRenderer;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /**
     * Listener of video events.
     */
    public interface VideoListener {

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onVideoTracksDisabled();
    }

    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private VideoListener videoListener;
    private TextRenderer.Output textOutput;
    private Surface surface;
    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Never changes here, so getPlaybackState always gives STATE_IDLE and no listener is ever
     * called; ExoPlayer's player moves through buffering, ready and ended and notifies its
     * listeners.
     */
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Sets the listener of video events, replacing any earlier one; null clears it.
     */
    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    /**
     * Sets the output of text (subtitle) events, replacing any earlier one; null clears it.
     */
    public void setTextOutput(TextRenderer.Output output) {
        textOutput = output;
    }

    /**
     * Renders video onto the given surface; null clears the video output.
     */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        this.surfaceView = null;
        this.textureView = null;
    }

    /**
     * Renders video onto the surface of the given SurfaceView.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        // Takes the holder's current surface only once, whereas ExoPlayer's player follows later
        // surface changes through a holder callback.
        this.surface = surfaceView == null ? null : surfaceView.getHolder().getSurface();
        this.surfaceView = surfaceView;
        this.textureView = null;
    }

    /**
     * Renders video onto the given TextureView.
     */
    public void setVideoTextureView(TextureView textureView) {
        this.surface = null;
        this.surfaceView = null;
        this.textureView = textureView;
    }
}
