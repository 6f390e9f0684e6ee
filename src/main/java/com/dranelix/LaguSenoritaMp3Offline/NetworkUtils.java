/*
 * Answers whether an active, connected network exists, using a context stored once in a static
 * field; until setContext is called the answer is false.
 */
package com.dranelix.LaguSenoritaMp3Offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static Context context;

    /**
     * The static field holds this context for the life of the process, so pass the application
     * context.
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
