package com.google.android.exoplayer2.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.List;

/**
 * A view for {@link SimpleExoPlayer} media playbacks. It displays video and subtitles during
 * playback, and displays playback controls using a {@link PlaybackControlView}.
 *
 * <h3>Attributes</h3>
 * The following attributes can be set on a SimpleExoPlayerView when used in a layout XML file:
 *
 * <ul>
 *   <li><b>{@code use_controller}</b> - Whether playback controls should be displayed. If set to
 *       {@code false} then no playback controls are displayed. The default is {@code true}.
 *   <li><b>{@code resize_mode}</b> - Controls how video is resized within the view. The default
 *       is {@code 0}.
 *   <li><b>{@code show_timeout}</b> - The time between the last user interaction and the controls
 *       being automatically hidden, in milliseconds. The default is {@code 5000}.
 *   <li><b>{@code rewind_increment}</b> - The duration of the rewind applied when the user taps the
 *       rewind button, in milliseconds. The default is {@code 5000}.
 *   <li><b>{@code fastforward_increment}</b> - Like {@code rewind_increment}, but for fast forward.
 *       The default is {@code 15000}.
 *   <li><b>{@code use_texture_view}</b> - Default is {@code false}. If {@code true} then
 *       {@code TextureView} is used instead of {@code SurfaceView}.
 * </ul>
 */
@TargetApi(16)
public final class SimpleExoPlayerView extends FrameLayout {

  private final ComponentListener componentListener;
  private final AspectRatioFrameLayout videoFrame;
  private final SubtitleView subtitleView;
  private final View shutterView;
  private final View surfaceView;
  private final PlaybackControlView controlView;

    private boolean useController = true;
  private SimpleExoPlayer player;
  private int controllerShowTimeoutMs;

  public SimpleExoPlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Fallbacks for when no attributes are given or an attribute is absent; the useController
    // field's own default of true is the fallback for use_controller.
    boolean useTextureView = false;
    int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    int rewindMs = PlaybackControlView.DEFAULT_REWIND_MS;
    int fastForwardMs = PlaybackControlView.DEFAULT_FAST_FORWARD_MS;
    int showTimeoutMs = PlaybackControlView.DEFAULT_SHOW_TIMEOUT_MS;
    if (attrs != null) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SimpleExoPlayerView, 0, 0);
        try {
            useController = a.getBoolean(R.styleable.SimpleExoPlayerView_use_controller, useController);
            useTextureView = a.getBoolean(R.styleable.SimpleExoPlayerView_use_texture_view, useTextureView);
            resizeMode = a.getInt(R.styleable.SimpleExoPlayerView_resize_mode, resizeMode);
            rewindMs = a.getInt(R.styleable.SimpleExoPlayerView_rewind_increment, rewindMs);
            fastForwardMs = a.getInt(R.styleable.SimpleExoPlayerView_fastforward_increment, fastForwardMs);
            showTimeoutMs = a.getInt(R.styleable.SimpleExoPlayerView_show_timeout, showTimeoutMs);
            
        } finally {
            // Recycled in finally so the TypedArray is returned even when a read throws.
            a.recycle();
        }
    }

    // Inflation must come first; the findViewById calls below depend on the inflated children.
    LayoutInflater.from(context).inflate(R.layout.exo_simple_player_view, this);
    componentListener = new ComponentListener();

    // Content frame.
    videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
    videoFrame.setResizeMode(resizeMode);

    // Shutter view.
    shutterView = findViewById(R.id.shutter);

    // Subtitles view.
    subtitleView = (SubtitleView) findViewById(R.id.subtitles);
    subtitleView.setUserDefaultStyle();
    subtitleView.setUserDefaultTextSize();

    // Playback control view.
    controlView = (PlaybackControlView) findViewById(R.id.control);
    controlView.hide();
    controlView.setRewindIncrementMs(rewindMs);
    controlView.setFastForwardIncrementMs(fastForwardMs);
    // Only stored here; updateController applies it to the control view once a player is set.
    controllerShowTimeoutMs = showTimeoutMs;

    // Create a surface view and insert it into the content frame.

    surfaceView = useTextureView ? new TextureView(context) : new SurfaceView(context);
    surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
           ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Index 0 puts the surface first in drawing order, so any children already in the frame draw
    // above the video.
    videoFrame.addView(surfaceView, 0);
  }

  /**
   * Returns the player currently set on this view, or null if no player is set.
   */
  public SimpleExoPlayer getPlayer() {
    return player;
  }

  /**
   * Set the {@link SimpleExoPlayer} to use. The previous player, if any, is detached from this
   * view.
   * @param player The {@link SimpleExoPlayer} to use.
   */
  public void setPlayer(SimpleExoPlayer player) {
    // Setting the same player again is a no-op, which avoids registering componentListener twice.
    if (this.player == player) {
      return;
    }
    // Every listener and the surface are removed from the old player before switching, so it no
    // longer reports to or renders into this view.
    if (this.player != null) {
      this.player.setTextOutput(null);
      this.player.setVideoListener(null);
      this.player.removeListener(componentListener);
      this.player.setVideoSurface(null);
    }
    this.player = player;
    // With controls disabled, the control view is not given the player.
    if (useController) {
      controlView.setPlayer(player);
    }
    if (player != null) {
      // The new player is bound to whichever view type the constructor created.
      if (surfaceView instanceof TextureView) {
        player.setVideoTextureView((TextureView) surfaceView);
      } else if (surfaceView instanceof SurfaceView) {
        player.setVideoSurfaceView((SurfaceView) surfaceView);
      }
      player.setVideoListener(componentListener);
      player.addListener(componentListener);
      player.setTextOutput(componentListener);
      updateController(false);
    } else {
      // With no player, the shutter is made visible again.
      shutterView.setVisibility(VISIBLE);
      controlView.hide();
    }
  }

  /**
   * Sets the resize mode of the video frame.
   * @param resizeMode The resize mode.
   */
  public void setResizeMode(int resizeMode) {
    videoFrame.setResizeMode(resizeMode);
  }

  /**
   * Returns whether the playback controls can be shown.
   */
  public boolean getUseController() {
    return useController;
  }

  /**
   * Sets whether the playback controls can be shown. If set to {@code false} playback controls
   * are never visible and are disconnected from the player.
   * @param useController Whether the playback controls can be shown.
   */
  public void setUseController(boolean useController) {
    // Acts only on a change. When disabling, the control view is also given a null player, which
    // disconnects it.
    if (this.useController != useController){
       this.useController = useController;
       if (useController) {
           controlView.setPlayer(player);
       } else {
           controlView.hide();
           controlView.setPlayer(null);
       }
    }
  }

  /**
   * Returns the playback controls timeout. The playback controls are automatically hidden after
   * this duration of time has elapsed without user input.
   * @return The playback controls timeout, in milliseconds.
   */
  public int getControllerShowTimeoutMs() {
    return controllerShowTimeoutMs;
  }

  /**
   * Sets the playback controls timeout. The playback controls are automatically hidden after this
   * duration of time has elapsed without user input.
   * @param controllerShowTimeoutMs The timeout in milliseconds.
   */
  public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    // Takes effect at the next updateController call. A controller already showing keeps its
    // current timeout until then.
    this.controllerShowTimeoutMs = controllerShowTimeoutMs;
  }

  /**
   * Set the {@link PlaybackControlView.VisibilityListener}.
   *
   * @param listener The listener to be notified about visibility changes.
   */
  public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
    controlView.setVisibilityListener(listener);
  }

  /**
   * Sets the rewind increment in milliseconds.
   *
   * @param rewindMs The rewind increment in milliseconds.
   */
  public void setRewindIncrementMs(int rewindMs) {
    controlView.setRewindIncrementMs(rewindMs);
  }

  /**
   * Sets the fast forward increment in milliseconds.
   *
   * @param fastForwardMs The fast forward increment in milliseconds.
   */
  public void setFastForwardIncrementMs(int fastForwardMs) {
    controlView.setFastForwardIncrementMs(fastForwardMs);
  }

  /**
   * Gets the view onto which video is rendered. This is a {@link TextureView} if the
   * {@code use_texture_view} attribute has been set to true, otherwise a {@link SurfaceView}.
   *
   * @return The {@link SurfaceView} or {@link TextureView}.
   */
  public View getVideoSurfaceView() {
    return surfaceView;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only ACTION_DOWN is handled, and only with controls enabled and a player set; everything
    // else is left unconsumed.
    if (!useController || player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
      return false;
    }
    // A down event hides visible controls, otherwise shows them. The second branch counts as a
    // user event.
    if (controlView.isVisible()) {
      controlView.hide();
    } else {
      updateController(true);
    }
    return true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    if (!useController || player == null) {
      return false;
    }
    updateController(true);
    return true;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // With controls enabled, key events go to the control view instead of the normal FrameLayout
    // dispatch.
    return useController ? controlView.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
  }

  /**
   * Recomputes the control timeout from the playback state. It runs on user input and on every
   * player state change.
   */
  private void updateController(boolean userEvent) {
    if (!useController || player == null) {
      return;
    }
    int playbackState = player.getPlaybackState();
    // The controls stay visible while idle, ended or paused.
    boolean showIndefinitely = playbackState == ExoPlayer.STATE_IDLE
        || playbackState == ExoPlayer.STATE_ENDED || !player.getPlayWhenReady();
    // A timeout of zero or less marks an indefinite display. This must be read before
    // setShowTimeoutMs below overwrites it.
    boolean wasShowingIndefinitely = controlView.isVisible()
        && controlView.getShowTimeoutMs() <= 0;
    controlView.setShowTimeoutMs(showIndefinitely ? 0 : controllerShowTimeoutMs);
    // Also runs when the controls were showing indefinitely, so they pick up the new nonzero
    // timeout.
    if (userEvent || showIndefinitely || wasShowingIndefinitely) {
      controlView.show();
    }
  }

  /**
   * A single object serves as the video, text and event listener, so setPlayer can register and
   * remove it as one reference.
   */
  private final class ComponentListener implements SimpleExoPlayer.VideoListener,
      TextRenderer.Output, ExoPlayer.EventListener {

    // TextRenderer.Output implementation

    @Override
    public void onCues(List<Cue> cues) {
      subtitleView.setCues(cues);
    }

    // SimpleExoPlayer.VideoListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
        float pixelWidthHeightRatio) {
      // Accounts for non-square pixels; a height of zero falls back to 1 to avoid dividing by
      // zero. Example: 720x480 with a ratio of 1.185 gives about 1.78.
      float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
      videoFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onRenderedFirstFrame() {
      shutterView.setVisibility(GONE);
    }

    @Override
    public void onVideoTracksDisabled() {
      shutterView.setVisibility(VISIBLE);
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
      // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Every state change re-evaluates whether the controls stay up indefinitely.
      SimpleExoPlayerView.this.updateController(false);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
      // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Do nothing.
    }

    @Override
    public void onPositionDiscontinuity() {
      // Do nothing.
    }

  }

}
