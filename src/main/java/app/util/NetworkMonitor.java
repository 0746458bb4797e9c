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

    public NetworkMonitor(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
            connectivityManager.registerNetworkCallback(networkRequest,
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            if (context instanceof MainActivity) {
                                ((MainActivity)context).onNetworkAvailable();
                            }
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            if (context instanceof MainActivity) {
                                ((MainActivity)context).onNetworkUnavailable();
                            }
                        }
                    });
        }
    }
}
