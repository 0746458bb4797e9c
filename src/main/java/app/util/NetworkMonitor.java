/*
 * Reports cellular or Wi-Fi connectivity changes to MainActivity. The constructor builds a network
 * request on API 21 and later and leaves it null before that. watchConnectivity registers a
 * callback for that request, and stopWatching unregisters it; both take a context to reach the
 * ConnectivityManager. The callback forwards availability and loss only when the context passed to
 * watchConnectivity is a MainActivity.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import com.briteria.activities.MainActivity;

public class NetworkMonitor {
    public final NetworkRequest networkRequest;
    public ConnectivityManager.NetworkCallback networkCallback;

    public NetworkMonitor(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Adding two transport types makes the request match a network that has either
            // transport, not one that needs both.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        } else {
            networkRequest = null;
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public void watchConnectivity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && networkRequest != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This field keeps only the latest callback, so stopWatching should run before
            // watching again, or the earlier registration can no longer be unregistered.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            if (context instanceof MainActivity) {
                                ((MainActivity)context).onNetworkAvailable();
                            }
                        }

                        @Override
                        public void onLost(@NonNull Network network) {
                            super.onLost(network);
                            if (context instanceof MainActivity) {
                                ((MainActivity)context).onNetworkUnavailable();
                            }
                        }
                    };
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    public void stopWatching(Context context) {
        if (networkCallback != null) {
            ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            // Clearing the field makes a repeated stopWatching call do nothing.
            networkCallback = null;
        }
    }
}
