package com.wellaren.context;

import android.view.View;

/**
 * Media playback's part of the screen: the mini player in the activity's bottom sheet frame.
 */
public class MediaManager {
    /** The bottom bar that holds the mini player; set by the activity that shows it. */
    public View miniPlayer;

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    public void showMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.VISIBLE);
        }
    }
}
