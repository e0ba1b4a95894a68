package com.wellaren.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the sync's update broadcast (ApplicationContext.updateAction) and hands it to its listener.
 */
public class UpdateReceiver extends BroadcastReceiver {
    public final UpdateListener listener;

    public UpdateReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onUpdateReceived(intent);
    }
}
