/*
 * Stand-in for ExoPlayer 2's Timeline (no ExoPlayer release is served to this build). The app
 * only passes it through ExoPlayer.EventListener.onTimelineChanged and calls none of its members.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
