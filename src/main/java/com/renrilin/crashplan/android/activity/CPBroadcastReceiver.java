/*
 * Callback through which a received broadcast intent is handed to its owner.
 */
package com.renrilin.crashplan.android.activity;

import android.content.Intent;

public interface CPBroadcastReceiver {

	void onBroadcastReceived(Intent intent);

}
