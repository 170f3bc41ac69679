/*
 * Stand-in for the support library's LocalBroadcastManager, which the app reaches under the
 * obfuscated name a.a.a.a.a_2 (AreaDownloadReceiver) and which no registry here serves. It keeps
 * broadcasts inside the app: an intent goes only to receivers registered with this object whose
 * IntentFilter matches it, delivered later on the main looper as the original does. Only the four
 * calls the app makes exist: a(Context) the shared instance, a(BroadcastReceiver, IntentFilter)
 * register, a(BroadcastReceiver) unregister, a(Intent) send.
 */
package a.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

public class a_2 {

    private static a_2 instance;

    private final Context context;
    private final Handler handler;
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();

    private a_2(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
    }

    public static synchronized a_2 a(Context context) {
        // One instance per application; a new application (as in each test) starts empty.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new a_2(context.getApplicationContext());
        return instance;
    }

    public synchronized void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void a(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public synchronized boolean a(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(context.getContentResolver(), intent, false, "a_2") >= 0) {
                final BroadcastReceiver receiver = receivers.get(i);
                matched = true;
                handler.post(new Runnable() {
                    public void run() {
                        // A receiver unregistered after the send no longer gets the intent.
                        synchronized (a_2.this) {
                            if (!receivers.contains(receiver))
                                return;
                        }
                        receiver.onReceive(context, intent);
                    }
                });
            }
        }
        return matched;
    }
}
