/*
 * Stand-in for ExoPlayer 2's text.TextRenderer (no ExoPlayer release is served to this build).
 * Only its Output interface is used, by SimpleExoPlayerView and SimpleExoPlayer.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {

    /**
     * Receives text output.
     */
    public interface Output {

        /**
         * Called when there is a change in the cues to show.
         */
        void onCues(List<Cue> cues);
    }

    private TextRenderer() {
    }
}
