package com.elnovan.montreal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether Wi-Fi and the mobile network are connected, read from ConnectivityManager. The services
 * hand it their application context in onCreate; until then both answers are true.
 */
public final class NetworkState {
    /**
     * Volatile because services write it in onCreate and other threads read it.
     */
    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context is kept so that no service or activity is held after it is
        // destroyed.
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(int type) {
        Context context = NetworkState.context;
        if (context == null) {
            // Before init, both networks count as connected, so nothing is refused for lack of a
            // context.
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(type);
        // Null when the device has no network of this type, which counts as not connected.
        return info != null && info.isConnected();
    }
}
