package com.renrilin.crashplan.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * This Activity is automatically launched via the Launcher. Handles auto logging
 * in the user predicated on the user having previously logged in and selected
 * the remember me option from the Login Screen.
 */
public class SplashActivity extends CPActivity {

	private String TAG = this.getClass().getName();
	private LaunchAppTask launchAppTask;
	private boolean updateAvailable;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		CrashPlanApplication cpa = Utils.getCpa(this);
		// Without the remember-device-key preference, every launch starts with an empty keystore.
		if (!cpa.getRememberDeviceKeyPref()) {
			cpa.getKeystore().reset();
		}
		
		QueryHelper.clearDownloadingNodes(getContentResolver());
		
		// The task is created once but started in onPeerServiceReady. An AsyncTask can only be
		// executed once.
		launchAppTask = new LaunchAppTask();
	}

	@Override
	protected List<String> getInterestingActions() {
        return Arrays.asList(
                "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED",
                "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR",
                "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_SERVICE_ERROR",
                "com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_UPDATE_AVAILABLE"
            );
	}

	@Override
	public void onBroadcastReceived(Intent intent) {
		CrashPlanApplication cpa = Utils.getCpa(this);

		long authorizedPeerGuid = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_AUTHORITY_GUID", 0);

		// when action is update then intercept
		if ("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_UPDATE_AVAILABLE".equals(intent.getAction())) {
			updateAvailable = true;
		}
		
		if (authorizedPeerGuid == cpa.getCpcGuid()) {
			if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED")) {
				
				// Auto login worked.
				Intent nextIntent;
				// A launch carrying a node extra goes straight to browsing, and all of this
				// intent's extras are copied.
				if (getIntent().hasExtra("EXTRA_UNIQUE_NODE")) {
					nextIntent = new Intent(this, BrowseArchiveActivity.class);
					nextIntent.putExtras(getIntent());
				} else if (getIntent().hasExtra(DownloadedFilesAsFragments.EXTRAS_IDENTITY)) {
					nextIntent = new Intent(this, DownloadedFilesAsFragments.class);
				} else {
					nextIntent = new Intent(this, DevicesListAsFragments.class);
				}

				// Open up the next activity
				if (!isFinishing()) {
					startActivity(nextIntent);
					finish();
				}
			} else if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR")) {
				String errorCode = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_CODE");
				
				Intent errorIntent;
				// Comparing against the constant first sends a null error code to the login
				// screen.
				if (ServiceError.SERVER_UNAVAILABLE.toString().equals(errorCode)) {
					// server unavailable: use the devices list in offline mode with a toast
					errorIntent = new Intent(this, DevicesListAsFragments.class);
					Toaster.l(this, getString(R.string.offline_mode));
				} else {
					// Send the user to the login screen
					errorIntent = new Intent(this, LoginActivity.class);
					errorIntent.putExtra(LoginActivity.EXTRA_DISPLAY_ERROR_CODE, errorCode);
				}
				errorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (updateAvailable) {
					errorIntent.putExtra("EXTRA_UPDATE_AVAILABLE", true);
				}
				startActivity(errorIntent);
				finish();
			}
		}
	}

	@Override
	public void onPeerServiceReady() {
		// Call cancel all downloads before doing anything with the service.
		if (getPeerService() != null) {
			getPeerService().cancelAllDownloads();
		}
	    // A second service-ready callback does not re-run the launch, which would throw.
	    if (AsyncTask.Status.PENDING.equals(launchAppTask.getStatus())) {
		    launchAppTask.execute();
	    }
	}

	@Override
	public void onPeerServiceStartFailed() {
		Toaster.l(this, "A service error occured, please relaunch the application");
		finish();
    }
	
	/**
	 * Launch the application.
	 */
	private void launchApp() {
		CrashPlanApplication cpa = (CrashPlanApplication) getApplicationContext();

		String email = cpa.getEmail();
		String password = cpa.getPassword();

		// Auto-login needs remember-me plus either an email and password or a stored login key.
		boolean hasCredentials = cpa.getRememberMePref() && 
				(Utils.all(email, password) || Utils.truthy(cpa.getLoginKey()));
		
		// If network connected go on else toast and redirect to login or devices list. 
		// Do not attempt auth at all without network. also offline support.
		if (cpa.isNetworkConnected()) {		
			if (hasCredentials) {
				// Only the email is passed. authorize receives a null password.
				login(email);
			} else {
				launchLoginActivity(cpa);
			}
		} else {
			Toaster.l(this, getString(R.string.no_connection_toast));
			// When offline, users with credentials still see their cached devices, without
			// attempting auth.
			if (hasCredentials) {
				launchDevicesList();
			} else {
				launchLoginActivity(cpa);
			}
		}
	}

	private void launchLoginActivity(CrashPlanApplication cpa) {
		Intent nextIntent = new Intent(SplashActivity.this, LoginActivity.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextIntent);
		finish();
	}

	private void launchDevicesList() {
		// Without a connection the user still gets to see the devices list
		// and their previous devices, but cannot do any restores.
		Intent nextIntent = new Intent(SplashActivity.this, DevicesListAsFragments.class);
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextIntent);
		finish();
	}

	/**
	 * Authorize on to CPC with the PeerService.
	 * 
	 * @param email
	 */
	public void login(String email) {
		CPLog.d(TAG, "Auto Logging in with email: " + email);
		
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		
		ServiceError preauthError = getPeerService().authorize(email, null);
		if (preauthError != null) {
			CPLog.e(TAG, "Authorization failed:" + preauthError);
		}
	}

	class LaunchAppTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// This waits 500 ms off the UI thread before launchApp runs. An interruption is
				// ignored and the launch still proceeds.
				Thread.sleep(500);
			} catch (Exception ignored) {}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
		    // The auto-login the service starts on connecting may have moved on already.
		    if (!isFinishing()) {
		        launchApp();
		    }
		}
		
	}
}
