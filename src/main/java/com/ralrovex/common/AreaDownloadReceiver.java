/*
 * Relays the id of a downloaded area through app-local broadcasts. broadcastAreaId sends the id
 * under the "areaId" extra. Every instance whose register has run receives it in onAreaDownloaded
 * on the main thread until unregister removes its receiver.
 */
package com.ralrovex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class AreaDownloadReceiver {

    /**
     * Not final, so reassigning it changes the action that both the sender and later registrations
     * use.
     */
    public static String downloadAction = "com.ralrovex.DOWNLOAD_ACTION";

    public static void broadcastAreaId(Context context, int id) {
        Intent intent = new Intent(downloadAction);
        intent.putExtra("areaId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields 0.
            final int id = intent.getIntExtra("areaId", 0);
            onAreaDownloaded(id);
        }
    };

    Context context;

    public abstract void onAreaDownloaded(int id);

    public AreaDownloadReceiver(Context context) {
        this.context = context;
    }

    public void onStop() {
    }

    public void register() {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(downloadAction));
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
