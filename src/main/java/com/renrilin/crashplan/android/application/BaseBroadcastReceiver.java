/*
 * Wraps an activity's broadcast handling. The deauthorize-client action is consumed here: the
 * ordered broadcast is aborted and the full logout runs for the given activity with the
 * DEAUTHORIZED error text. Every other intent is passed to the delegate's onBroadcastReceived.
 */
package com.renrilin.crashplan.android.application;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrilin.crashplan.android.activity.CPBroadcastReceiver;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

public class BaseBroadcastReceiver extends BroadcastReceiver {

  /**
   * Receives every intent except deauthorize, so it must be set for any other action to be
   * handled.
   */
  private CPBroadcastReceiver delegateReceiver;
  private Activity            activity;

  public BaseBroadcastReceiver(CPBroadcastReceiver rcvr, Activity activity) {
    this.delegateReceiver = rcvr;
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_DEAUTHORIZE_CLIENT".equals(intent.getAction())) {
      abortBroadcast();
      CPLog.i("BackgroundBroadcastReceiver", "Received Deauthorize command, execute logout.");
      Utils.runFullLogOutProcess(activity, ServiceError.DEAUTHORIZED.toString());
    }
    else {
      delegateReceiver.onBroadcastReceived(intent);
    }
  }

}
