package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.wellaren.db.Database;
import com.wellaren.exoplayer.ExoDownLoadManger;
import com.wellaren.feed.FeedManager;
import com.wellaren.metadata.Metadata;
import com.wellaren.sync.SyncManager;

import app.core.api.ForumAuth;
import app.core.api.ForumHelper;
import app.core.api.ForumManager;
import app.core.data.forum.ForumSession;

/**
 * The application: builds the app's managers once and hands them to every screen.
 */
public class ApplicationContext extends Application {
    public ThemeManager themeManager;
    public Settings settings;
    public Metadata metadata;
    public Database database;
    public MediaManager mediaManager;
    public Analytics analytics;
    public ForumManager forumManager;
    public ForumHelper forumHelper;
    public ForumAuth forumAuth;
    public ForumSession forumSession;
    public ScreenState screenState;
    /** Row views shared by the article lists. */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** With ads off, article lists hold no placeholder slots and no ads are shown. */
    public boolean adsDisabled;
    /** The feed item the player has, and its PlaybackState state (playing, paused...). */
    public Long playingFeedItemId;
    public int playState;
    public FeedManager feedManager;
    public SyncManager syncManager;
    /** The action of the broadcast a sync sends when it is done. */
    public String updateAction;

    @Override
    public void onCreate() {
        super.onCreate();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build();
        Fresco.initialize(this, config, null, false);

        settings = new Settings(this);
        themeManager = new ThemeManager(settings);
        metadata = Metadata.load(this);
        database = new Database(this, metadata);
        mediaManager = new MediaManager();
        ExoDownLoadManger.init(this);
        analytics = new Analytics();
        forumHelper = new ForumHelper();
        forumAuth = new ForumAuth();
        forumSession = new ForumSession();
        forumManager = new ForumManager(database, settings.preferences);
        feedManager = new FeedManager(metadata, database);
        syncManager = new SyncManager(this);
        updateAction = getPackageName() + ".action.FEED_UPDATE";
        screenState = new ScreenState(analytics);
    }

    /**
     * The number of feed syncs asked for and not finished.
     */
    public int getSyncCount() {
        return syncManager.getSyncCount();
    }

    /**
     * Lets go of what can be built again: cached row views and decoded images.
     */
    public void releaseMemory() {
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * Opens the address in the browser.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
