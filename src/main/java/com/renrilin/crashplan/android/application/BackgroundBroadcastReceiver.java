/*
 * Reacts only to the deauthorize-client broadcast. It aborts further delivery of the ordered
 * broadcast and flags the application to force reauthorization; every other action is ignored.
 */
package com.renrilin.crashplan.android.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.util.CPLog;

public class BackgroundBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_DEAUTHORIZE_CLIENT".equals(intent.getAction())) {
      // Aborting only has an effect on ordered broadcasts, where it keeps lower-priority receivers
      // from seeing this one.
      abortBroadcast();
      CPLog.i("BackgroundBroadcastReceiver", "Received Deauthorize command, setting reauth flag.");
      ((CrashPlanApplication) context.getApplicationContext()).setForceReauthorization(true);
    }
  }
}
