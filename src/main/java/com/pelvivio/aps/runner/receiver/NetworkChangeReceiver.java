/*
 * Tracks whether the device has a usable network and reports every change to the application
 * object. A receiver registered for connectivity and Wi-Fi state broadcasts recomputes
 * availability on each broadcast and passes the result to onNetworkChanged.
 */
package com.pelvivio.aps.runner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pelvivio.aps.runner.RunnerAndroidApplication;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static boolean isNetworkAvailable(Context context) {
        // A null context or a missing connectivity manager counts as available, so callers that
        // cannot check never block work on the network.
        if (context == null)
            return true;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                        .CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return true;

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // With no active network the answer is false; a network that is still connecting already
        // counts as available.
        if (activeNetInfo == null)
            return false;

        return activeNetInfo.isConnectedOrConnecting();
    }

    public static void registerForNetworkChanges(Context context) {

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Passing a broadcast permission means only senders holding that permission can deliver
        // these actions to the receiver.
        context.registerReceiver(new NetworkChangeReceiver(), filter,
                "permission.ALLOW_BROADCAST", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isConnected = isNetworkAvailable(context);

        RunnerAndroidApplication.getInstance().onNetworkChanged(isConnected);
    }
}
