/*
 * Stand-in for ExoPlayer 2's text.Cue (no ExoPlayer release is served to this build): one piece
 * of subtitle text.
 */
package com.google.android.exoplayer2.text;

public class Cue {

    /**
     * The cue text, or null for a cue without text.
     */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
