package com.mivorio.dev137436.app343878;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. The app hands it its context first (init); before that
 * there is no way to ask, and no network is reported.
 */
public final class NetworkCheck {

    private static volatile Context context;

    private NetworkCheck() {
    }

    public static void init(Context aContext) {
        context = aContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        Context c = context;
        if (c == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is there, connected or about to be.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
