/*
 * Decides whether internet works in two stages: a cheap check of the active network, then, only if
 * it is connected or connecting, an asynchronous ping whose result goes to the listener. The
 * receiver runs this check on each broadcast, but only after setListener has supplied a listener.
 */
package com.alrivel.doweing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver {
    public interface ConnectionListener {
        void onConnectionChecked(boolean isConnected);
    }

    private ConnectionListener listener;

    public static void checkConnectivity(Context context, final ConnectionListener listener) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            NetworkPing.pingAsync(context, new NetworkPing.PingCallback() {
                @Override
                public void onResult(boolean hasInternet) {
                    listener.onConnectionChecked(hasInternet);
                }
            });
        } else {
            // With no usable network the answer comes at once on the calling thread, and no ping
            // is started.
            listener.onConnectionChecked(false);
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            checkConnectivity(context, listener);
        }
    }
}
