package com.wellaren;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.gospel.music.tza.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.feed.FeedStubServer;
import stubs.forum.ForumStubServer;

/**
 * The app's start (README): starts the stub servers, runs MainActivity on what -Dapp.start names
 * ("forum", the default: the forum module; "conversations": its conversation box; "feed": the feed
 * module -Dapp.module, default 2, synced from the stub feed server first), prints the
 * rows the screen lists and writes target/screenshot.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ForumStubServer.start();
        FeedStubServer.start();
        String what = System.getProperty("app.start", "forum");
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MainActivity.class);
        if (what.equals("conversations")) {
            // Signed in as the stub's alice, as ForumSignInActivity leaves the forum.
            app.forumManager.signIn(1L, "alice", "alice-pass");
            intent.putExtra("ARG_MODULE_ID", 1L);
        } else if (what.equals("feed")) {
            // The feed module's articles, fetched from the stub feed server as a sync does.
            long moduleId = Long.getLong("app.module", 2L);
            app.syncManager.syncModule(moduleId, false).get();
            intent.putExtra("ModuleId", moduleId);
        } else {
            intent.putExtra("ModuleId", 1L);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.waitUntil(() -> !rows(activity).isEmpty());
        for (String row : rows(activity)) {
            System.out.println("ROW: " + row);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT: " + file.getAbsolutePath());
    }

    /** The rows of the article list, or else of the list on top. */
    static List<String> rows(MainActivity activity) {
        RecyclerView articles = activity.findViewById(R.id.feeditem_recycler);
        if (articles != null && articles.isShown()) {
            return AppTestSupport.rows(articles);
        }
        ListView list = AppTestSupport.shownList(activity);
        return list == null ? List.of() : AppTestSupport.rows(list);
    }
}
