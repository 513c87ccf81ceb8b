/*
 * Reports whether a network is usable by asking the injected ConnectivityManager for the active
 * network and whether it is connected.
 */
package com.dorvovex.docsafe.services.network;

import android.net.ConnectivityManager;

import com.google.inject.Inject;

public final class NetworkStatus {
    @Inject
    private ConnectivityManager connectivityManager;

    public final boolean isNetworkAvailable() {
        return (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected());
    }
}
