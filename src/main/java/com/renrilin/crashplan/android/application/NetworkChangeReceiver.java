/*
 * Copies the device's connection state into the application's network-connected flag after
 * connectivity broadcasts. It skips the update while any Wi-Fi or mobile network is still partway
 * through connecting, so a passing in-between state is not recorded.
 */
package com.renrilin.crashplan.android.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.util.CPLog;

/*
 * This BroadcastReceiver is meant to monitor the current network connection and forcibly change the CrashPlanApplication
 * network connection to that state.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
  private static final String TAG = "NetworkChangeReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    CPLog.d(TAG, "Received Connection event:" + intent.getAction());
    ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] all = connMgr.getAllNetworkInfo();

    // A network counts as connecting when isConnectedOrConnecting is true but isConnected is
    // false. For example, Wi-Fi that is still associating sets this and skips the update until a
    // later broadcast.
    boolean isConnecting = false;
    for (NetworkInfo ni : all) {
      if ((ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE) &&
        !ni.isConnected() && ni.isConnectedOrConnecting()) {
        isConnecting = true;
        break;
      }
    }

    if (!isConnecting) {
      CrashPlanApplication cpa = (CrashPlanApplication) context.getApplicationContext();
      NetworkInfo active = connMgr.getActiveNetworkInfo();
      // A null active network means no connection, so the flag becomes false.
      boolean connected = active != null && active.isConnected();
      CPLog.d(TAG, "Network Connection Changed: connected = " + connected);
      cpa.setNetworkConnected(connected);
    } else {
      CPLog.d(TAG, "Ignoring Connection Change, still attempting connect");
    }
  }
}
