// Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves.
// One per application context; each broadcast goes, on the main looper, to the receivers
// whose IntentFilter matches it when it is sent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps receivers and their filters in two parallel lists, matches an intent against them when it
 * is sent, and posts delivery to the main looper, skipping receivers unregistered by then.
 */
public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance here, whereas the support library
        // keeps the first one it made.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.receivers.add(receiver);
        this.filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = this.receivers.size() - 1; i >= 0; i--) {
            if (this.receivers.get(i) == receiver) {
                this.receivers.remove(i);
                this.filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (int i = 0; i < this.receivers.size(); i++) {
            if (this.filters.get(i).match(this.appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                matching.add(this.receivers.get(i));
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : matching) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(LocalBroadcastManager.this.appContext, intent);
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return this.receivers.contains(receiver);
    }
}
