/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (no ExoPlayer release is served to this build):
 * the error a player reports to ExoPlayer.EventListener.onPlayerError.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
