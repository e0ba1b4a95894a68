package com.wellaren.context;

import android.view.View;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.wellaren.data.FeedItem;
import com.wellaren.exoplayer.ExoDownLoadManger;

/**
 * Media playback's part of the screen: the mini player in the activity's bottom sheet frame; and
 * the item menu's pause, resume and delete of an item's media download.
 */
public class MediaManager {
    /** The stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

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

    /**
     * Stops the item's download where it is; resumeDownload goes on from there.
     */
    public void pauseDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download != null) {
            getDownloadManager().setStopReason(download.request.id, STOP_REASON_PAUSED);
        }
    }

    /**
     * Goes on with the item's paused download; a failed one is tried again.
     */
    public void resumeDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download == null) {
            return;
        }
        if (download.state == Download.STATE_FAILED) {
            getDownloadManager().addDownload(download.request);
        } else {
            getDownloadManager().setStopReason(download.request.id, Download.STOP_REASON_NONE);
        }
    }

    /**
     * Forgets the item's download and deletes what it fetched.
     */
    public void removeDownload(FeedItem item) {
        Download download = getDownload(item);
        if (download != null) {
            getDownloadManager().removeDownload(download.request.id);
        }
    }

    private Download getDownload(FeedItem item) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    private DownloadManager getDownloadManager() {
        return ExoDownLoadManger.getSingle().downloadManager;
    }
}
