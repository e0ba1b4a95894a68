package com.wellaren.exoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;
import com.wellaren.helper.ErrorLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's downloads by media address, kept current as the download manager reports changes;
 * starts new downloads.
 */
public class DownloadTracker {
    private final Context context;
    private final DataSource.Factory httpDataSourceFactory;
    private final DownloadManager downloadManager;
    private final HashMap<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(Context context, DataSource.Factory httpDataSourceFactory, DownloadManager downloadManager) {
        this.context = context;
        this.httpDataSourceFactory = httpDataSourceFactory;
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads();
    }

    /**
     * The download of this media address, or null when there is none.
     */
    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    /**
     * Every download the manager holds, by media address.
     */
    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /**
     * Adds a download of the media at url under the request id given. The extension tells the
     * media's type when the address does not (a file extension such as "mp4" means a plain file).
     * The fragment manager would show a track choice for streamed media; a plain file has none.
     */
    public void download(FragmentManager fragmentManager, final String id, final String title, String url, String extension, RenderersFactory renderersFactory) {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(Util.getAdaptiveMimeTypeForContentType(Util.inferContentTypeForExtension(extension)))
                .build();
        DownloadHelper helper = DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, httpDataSourceFactory);
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                downloadManager.addDownload(helper.getDownloadRequest(id, title == null ? null : Util.getUtf8Bytes(title)));
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                ErrorLogger.error(e);
                helper.release();
            }
        });
    }

    /** Downloads kept from earlier runs. */
    private void loadDownloads() {
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            ErrorLogger.error(e);
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {
        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            downloads.put(download.request.uri, download);
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            downloads.remove(download.request.uri);
        }
    }
}
