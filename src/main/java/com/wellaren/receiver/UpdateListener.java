package com.wellaren.receiver;

import android.content.Intent;

/**
 * A screen that reloads when a sync has stored new articles.
 */
public interface UpdateListener {
    void onUpdateReceived(Intent intent);
}
