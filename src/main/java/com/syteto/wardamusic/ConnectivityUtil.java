package com.syteto.wardamusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. MainApplication hands it the application
 * context when the process starts.
 */
public final class ConnectivityUtil {
    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        // Until init has run there is no context, and every check reports no network.
        return (appContext == null) ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = manager();
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Automatic downloads run on an unmetered network only.
     */
    public static boolean canAutoDownload() {
        // manager() cannot be null here, because isAvailable() only returns true when a manager
        // was found.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
