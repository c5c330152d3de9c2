package com.soldeno.lagudidikempot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Its callers have no Context at hand, so
 * the application's Context is handed over once by {@link #init(Context)}, which
 * AudioCacheService does when it is created.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected. False before {@link #init(Context)}, when
     * there is no way to know.
     */
    public static boolean isConnected() {
        Context context = ConnectivityChecker.context;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
