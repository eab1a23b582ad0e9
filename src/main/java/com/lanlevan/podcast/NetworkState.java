/*
 * Answers two connectivity questions from static methods, reading the platform's
 * ConnectivityManager through a Context stored once by init. Both queries look up the active
 * network again on every call, so nothing is cached between them.
 */
package com.lanlevan.podcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, for the code that decides whether to download or keep
 * cached tracks. Its callers have no Context at hand, so AudioService hands it the application's
 * when the service is created. Until then nothing is known, and the network is taken to be up and
 * on Wi-Fi, so that no download is refused on a guess; the download itself then finds out.
 */
public final class NetworkState {
    /**
     * Volatile so that a context set by init on one thread is seen by queries on other threads;
     * null means init has not run yet.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context outlives any activity or service passed in, so the static field
        // never keeps one of them in memory.
        appContext = context.getApplicationContext();
    }

    /** True when a network is connected, of any kind. */
    public static boolean isConnected() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi, which costs the user nothing to download on. */
    public static boolean isWifi() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }
}
