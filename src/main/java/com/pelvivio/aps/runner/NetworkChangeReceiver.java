package com.pelvivio.aps.runner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

  /**
   * Returns whether a network is connected or connecting. A connection is assumed when the state
   * cannot be determined.
   */
  public static boolean isNetworkAvailable(Context context) {
    // Without a context the state is unknown, so a connection is assumed.
    if (context == null) {
      return true;
    }

    final ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (manager == null) {
      return true;
    }

    final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
    // Having no active network means the device is offline, so this returns false rather than the
    // assumed true.
    return activeNetwork != null ? activeNetwork.isConnectedOrConnecting() : false;
  }

  /**
   * Called on any network change event. Passes the current connectivity state to the application.
   *
   * @see BroadcastReceiver#onReceive(Context, Intent)
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    // Each broadcast re-reads the current state instead of using the intent, so the application
    // always gets the live value.
    RunnerAndroidApplication.getInstance().onNetworkStateChanged(isNetworkAvailable(context));
  }

}
