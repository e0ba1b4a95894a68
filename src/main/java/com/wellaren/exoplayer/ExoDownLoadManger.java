package com.wellaren.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one offline download manager: enclosures are fetched over HTTP into a cache in the
 * app's files, and the download records are kept in ExoPlayer's own database.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    /** Where downloaded media lives; never evicted, a download stays until it is removed. */
    public final SimpleCache downloadCache;
    public final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        downloadCache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        DataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        downloadManager = new DownloadManager(context, databaseProvider, downloadCache, httpDataSourceFactory, Runnable::run);
        // A new manager holds all downloads paused until told; with no download service to do
        // that, it starts here. Single downloads are paused by their stop reason.
        downloadManager.resumeDownloads();
        downloadTracker = new DownloadTracker(context, httpDataSourceFactory, downloadManager);
    }

    /**
     * Builds the app's download manager; the application calls it once at start.
     */
    public static void init(Context context) {
        single = new ExoDownLoadManger(context.getApplicationContext());
    }

    /**
     * The app's download manager, or null before the application has built it.
     */
    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
