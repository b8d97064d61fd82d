/*
 * Asks the peer service to refresh devices and reports the outcome through the header spinner and
 * toasts. refresh sends the request and starts a timeout timer. A broadcast receiver, registered
 * between onResume and onPause, listens for the changed and refresh-failed actions and ends the
 * wait. The userRefreshInitiated flag limits toasts and timer cancellation to refreshes started
 * here.
 */
package com.renrilin.crashplan.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.LeakyTimer;
import com.renrilin.crashplan.android.util.Utils;

/**
 * The Class RefreshDevicesFragment.
 */
public class RefreshDevicesFragment extends CPFragment {

    /**
     * Registered in onResume and unregistered in onPause, so results that arrive while paused are
     * not seen.
     */
    private BroadcastReceiver refreshResultReceiver;
    private boolean userRefreshInitiated = false;
    /**
     * Wait passed to LeakyTimer before the timeout toast appears.
     */
    private long waitTime = 15000;
    /**
     * Pending timeout. It is replaced on each refresh and cancelled on stop or when a result
     * arrives.
     */
    public LeakyTimer timer;

    @Override
    public void onResume() {
        super.onResume();
        refreshResultReceiver = new RefreshResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SOCIAL_NETWORK_CHANGED");
        filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SOCIAL_NETWORK_CHANGED_REFRESH_FAILED");
        getActivity().registerReceiver(refreshResultReceiver, filter);
    }

    @Override
    public void onPause() {
        ((CPFragmentActivity)getActivity()).saferUnregister(refreshResultReceiver);
        refreshResultReceiver = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancels any pending timeout so it cannot toast after the fragment stops.
        stopTimer();
        super.onStop();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Without a network only a toast is shown. Otherwise the spinner goes on, the request is sent,
     * and any earlier timer is cancelled before a new one starts, so at most one timeout is
     * pending. If no result cancels it first, it turns the spinner off and shows a timeout toast.
     */
    public void refresh(PeerServiceBinder peerService) {
    	if (!Utils.getCpa(this).isNetworkConnected()) {
    		Toaster.s(getActivity(), getString(R.string.error_connecting_to_server_toast));
    	} else {
	        Utils.displayHeaderWorkingSpinner(getActivity(), true);
	        userRefreshInitiated = true;
	        peerService.refreshDevices();
	        stopTimer();
	        timer = LeakyTimer.startNewTimer(waitTime, new Runnable() {
	            @Override
	            public void run() {
	                Utils.displayHeaderWorkingSpinner(getActivity(), false);
	                Toaster.l(getActivity(), getString(R.string.REQUEST_TIME_OUT));
	            }
	        });
    	}
    }

    //-------------------------------------------------------------------------
    // Receivers
    //-------------------------------------------------------------------------

    private class RefreshResultReceiver extends BroadcastReceiver {

        /**
         * Every matching broadcast hides the spinner. Only after a refresh started here does the
         * failed action show a toast and the timer get cancelled. The flag is cleared either way,
         * so a later unrequested broadcast stays silent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.displayHeaderWorkingSpinner(getActivity(), false);
            if (userRefreshInitiated) {
                if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SOCIAL_NETWORK_CHANGED_REFRESH_FAILED")) {
                    Toaster.l(context, context.getString(R.string.error_connecting_to_server_toast));
                }
                stopTimer();
            }
            userRefreshInitiated = false;
        }
    }

}
