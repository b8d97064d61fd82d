/*
 * Runs the sign-in screen: it collects an email and password, maps the account to a device guid in
 * a background task, then asks the peer service to authorize and waits for the service's broadcast
 * to move on to the devices list or show an error. Each start wipes saved credentials, cached
 * devices and browse nodes, and the service is deauthorized once it is ready, so every login
 * begins from a clean state. Remember-me only decides whether the email survives in the fields.
 * Enterprise builds hide the signup and forgot-password links and require a server configuration
 * before login.
 */
package com.renrilin.crashplan.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlatra.common.OrgType;
import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.fragments.ServerConfigDialog;
import com.renrilin.crashplan.android.fragments.UpdateAvailableDialog;
import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.utils.UniqueId;

import java.util.Arrays;
import java.util.List;

/**
 * This Activity handles login
 */
public class LoginActivity extends CPActivity {

	// Extra when displaying the login screen to display error codes.
	public final static String EXTRA_DISPLAY_ERROR_CODE = "display_login_error_code";
    
	// Dialogs
	private static final int LOADING_DIALOG = 1;
	private static final int SERVER_CONFIG_DIALOG = 2;

	private String TAG = this.getClass().getName();

	private EditText emailField;
	private EditText passwordField;    
	private CheckBox rememberMe;
	 
	private AppConfig appConfig;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();
		appConfig = AppConfig.getInstance();

		emailField = (EditText)Utils.setTypeface(this, R.id.login_email, cpa.lightTypeface);
		passwordField = (EditText)Utils.setTypeface(this, R.id.login_password, cpa.lightTypeface);
		// Enter on the password field submits, but only once the peer service is bound; the key is
		// consumed either way, so Enter never reaches the field.
		passwordField.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER)){
					if (getPeerService() != null) {
						login();
					}
					return true;
				}
				return false;
			}
		});
		
		rememberMe = (CheckBox)Utils.setTypeface(this, R.id.login_remember_me, cpa.lightTypeface);
		rememberMe.setChecked(cpa.getRememberMePref());
		// The preference is saved on every toggle, not only at login, so unchecking takes effect
		// even if the user never signs in.
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setRememberMePref(isChecked);
            }
		});

		TextView loginAcctinfo = (TextView)Utils.findView(this, R.id.login_account_info);
		loginAcctinfo.setText(getString(R.string.login_page_info, getString(R.string.product_account_name)));
		Utils.setTypeface(this, R.id.login_account_info, cpa.boldTypeface);
		
		TextView loginAcctSignup = (TextView)Utils.findView(this, R.id.login_account_signup);
		TextView forgotPassword = (TextView)Utils.findView(this, R.id.login_forgot_password);
		Button serverCfgBtn = (Button)Utils.findView(this, R.id.server_config_button);
		// Enterprise accounts point at their own server, so the server config dialog replaces the
		// public signup and password-reset links.
		if (appConfig.getOrgType() == OrgType.ENTERPRISE) {
			loginAcctSignup.setVisibility(View.GONE);
			forgotPassword.setVisibility(View.GONE);
			
			serverCfgBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(SERVER_CONFIG_DIALOG);
		        }
	        });
		} else {
			serverCfgBtn.setVisibility(View.GONE);
			Utils.setTypeface(this, R.id.login_forgot_password, cpa.lightTypeface)
				.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forgot_password_url))));
			        }
		        });
		
			Utils.setTypeface(this,  R.id.login_account_signup, cpa.boldTypeface)
				.setOnClickListener(new View.OnClickListener() {
					        public void onClick(View v) {
					        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signup_url))));
					        }
				        });
		}
	}

	/**
	 * Handles logging in.
	 */
	private void login() {
		// Without a network only a toast is shown and no dialog opens. With one, the loading
		// dialog stays up until a broadcast or handleLoginError removes it.
		if (cpa.isNetworkConnected()) {
			
			// Show a progress dialog so the UI is blocked
			showDialog(LOADING_DIALOG);
			    	
			String email = emailField.getText().toString();
			String password = passwordField.getText().toString();
			// The email is stored before the attempt; clearSavedData never clears it, which is how
			// onStart can prefill it on the next visit.
			cpa.setEmail(email);
			login(email, password);

		} else {
			Toaster.l(this, getString(R.string.no_connection_toast));
		}
	}

	/**
	 * Clears the data collected from our user such as user, password, and
	 * login key, along with the cached devices, the browse cache and the
	 * obscured preferences.
	 */
	private void clearSavedData() {
		// Clears everything tied to the previous session except the email. The CPC guid is reset
		// to the configured one because broadcasts are matched against it in onBroadcastReceived.
		CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();
		cpa.getKeystore().reset();
		cpa.setLoginKey(null);
		cpa.setUser(null);
		cpa.setPassword(null);
		cpa.setLicense(null);
		cpa.setCPCGuid(AppConfig.getInstance().getCpcGuid());
		DevicesManager.clearDevices(this, true);
		int numCleared = QueryHelper.clearNodesCache(getContentResolver());
		CPLog.d(TAG, String.format("Cleared %1$s nodes from ArchiveProvider browse cache", numCleared));
		SharedPreferences prefs = Utils.getObscuredPrefs(this, "obscuredPrefsBucket", Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}

	/**
	 * Cancels all downloads and deauthorizes the service, so that the next
	 * authorize command logs the user in.
	 */
	private void deauthorizeService() {
		if (getPeerService() != null) {
			getPeerService().cancelAllDownloads();
			getPeerService().deauthorize();
		}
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
		CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();

		// A missing guid extra reads as 0, so auth results are ignored unless they come from the
		// CPC this app is configured for.
		long authorizedPeerGuid = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_AUTHORITY_GUID", 0);
		if (authorizedPeerGuid == cpa.getCpcGuid()) {			
			if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZED")) {
				
				// Remove the dialog since authorization was a success
				removeDialog(LOADING_DIALOG);

				// Authorized, show list of devices 
				Intent nextIntent = new Intent(this, DevicesListAsFragments.class);
				// finish() drops the login screen from the back stack, so Back from the devices
				// list does not return here.
				startActivity(nextIntent);
				finish();
			} else if (intent.getAction().equals("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_CPC_AUTHORIZATION_ERROR")) {				
				String errorCode = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_CODE");
				String errorMsg = intent.getStringExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_ERROR_MESSAGE");
				CPLog.d(TAG, "Error message: " + errorMsg);
				handleLoginError(errorCode);
			}
		}
	
	    // Update notices are handled whatever the guid, and replace the loading dialog with the
	    // update prompt.
	    if ("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_UPDATE_AVAILABLE".equals(intent.getAction())) {
	    	removeDialog(LOADING_DIALOG);
	    	new UpdateAvailableDialog(this).show();
	    }
	}

	/**
	 * Authorize with CPC.
	 * 
	 * @param email
	 * @param password
	 */
	public void login(String email, String password) {
		CPLog.d(TAG, "Logging in with account: " + email);
		
		// With an empty email or password no task runs; the INVALID_LOGIN path below also removes
		// the loading dialog that login() already showed.
		if (Utils.all(email, password)) {
			new LoginTask(email, password).execute();
		} else {
			// no username or password
			handleLoginError(ServiceError.INVALID_LOGIN.toString());
		}
	}

    @Override
    public void onStart() {
	    super.onStart();
	    CrashPlanApplication cpa = (CrashPlanApplication)getApplicationContext();
	    // Runs on every start, including returns from other screens, so a remembered password
	    // never survives; only the email can be refilled.
	    clearSavedData();
	
	    if(!cpa.getRememberMePref()){
	        emailField.setText("");
	        passwordField.setText("");
	    }else{
	    	if(Utils.truthy(cpa.getEmail())){
		    	emailField.setText(cpa.getEmail());
	    	}
	    }
	
	    // Test builds fill test credentials only when both fields are empty and remember-me is on,
	    // so a typed or remembered email is never overwritten.
	    if(appConfig.isTest() && emailField.getText().toString().equals("") && passwordField.getText().toString().equals("")  && cpa.getRememberMePref() == true){
	        emailField.setText(R.string.test_email);
	        passwordField.setText(R.string.test_password);
	    }
	    
	    Intent myIntent = getIntent();
	    // SplashActivity passes its failed auto-login code here, so the user sees why they landed
	    // on this screen.
	    if (myIntent.hasExtra(EXTRA_DISPLAY_ERROR_CODE)) {
	    	String errorCode = myIntent.getStringExtra(EXTRA_DISPLAY_ERROR_CODE);
	    	handleLoginError(errorCode);
	    }
	    
	    // An enterprise build with no server configured cannot log in, so the config dialog is
	    // opened at once.
	    if (appConfig.getOrgType() == OrgType.ENTERPRISE && cpa.getServerConfig() == null) {
	    	showDialog(SERVER_CONFIG_DIALOG);
	    }
    }

    @Override
    public void onStop() {
	    // When remember-me is off, the fields are blanked on leaving so the password is not left
	    // in the view while the screen is hidden.
	    if(!rememberMe.isChecked()){
	        emailField.setText("");
	        passwordField.setText("");
	    }
	    super.onStop();
    }

    @Override
	public void onPeerServiceReady() {
		super.onPeerServiceReady();

		// The login button is wired only here, so taps before the service is bound do nothing.
		// Deauthorizing afterwards ensures the next authorize call performs a real login instead
		// of reusing an old session.
		Utils.findView(this, R.id.login_button).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					login();
				}
			}
		);
		
		// De-authorize once the service is ready, since this is the point at which
		// we are sent back to the Login Screen.
		deauthorizeService();
	}

	@Override
	public void onPeerServiceStartFailed() {
	    super.onPeerServiceStartFailed();
	    Toaster.l(this, "Service Error, please try again.");
    }

	/**
	 * Sets the remember me preference if the user click the checkbox.
	 */
	private void setRememberMePref(boolean remember) {
		Utils.getCpa(this).setRememberMePref(remember);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case LOADING_DIALOG:
			dialog = createLoadingDialog();
			break;
		case SERVER_CONFIG_DIALOG:
			dialog = createServerConfigDialog();
			break;
		// Unknown ids return null, which showDialog treats as no dialog to show.
		default:
			break;
		}
		return dialog;
	}

	private Dialog createLoadingDialog() {
		ProgressDialog dialog;
		// API 11 is where the Holo themes first exist, so older devices fall back to the
		// activity's own theme.
		if (appConfig.getSDKVersion() >= 11) {
			ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
			dialog = new ProgressDialog(context);
		} else {
			dialog = new ProgressDialog(this);
		}
		dialog.setIndeterminate(true);
		// The user can back out of the spinner, but the login task and authorization keep running
		// and their broadcast is still handled.
		dialog.setCancelable(true);
		dialog.setMessage(getString(R.string.signing_in));
		return dialog;
	}

	private Dialog createServerConfigDialog() {
		Dialog dialog = new ServerConfigDialog(this, R.style.server_config_dialog);
		return dialog;
	}

	/**
	 * Handles dispatching errors to the UI.
	 * 
	 * @param errorCode
	 */
	private void handleLoginError(String errorCode) {
		CPLog.e(TAG, "Authorization failed:" + errorCode);
		// INVALID_LOGIN is the fallback message. With a null code only the log line is written,
		// and the loading dialog is left up.
		String errorMsg = getString(R.string.INVALID_LOGIN);
		if (errorCode != null) {
			if (errorCode.equals(ServiceError.DUPLICATE_GUID.toString())) {
				handleDuplicateGuidError();
			} else {
				// Error codes double as string resource names, so a code like SERVER_UNAVAILABLE
				// shows R.string.SERVER_UNAVAILABLE; an unknown name gives id 0, getString throws
				// NotFoundException, and the raw code is shown instead.
				int id = getResources().getIdentifier(errorCode, "string", getPackageName());
				try {
					errorMsg = getString(id);
				} catch (Resources.NotFoundException e) {
					CPLog.wtf(TAG, "Missing a string resource for ServiceError " + errorCode);
					errorMsg = errorCode;
				}

				// Remove any alert dialogs BEFORE displaying the toast
				removeDialog(LOADING_DIALOG);
				Toaster.l(this, errorMsg);
			}
		}
    }

	private void handleDuplicateGuidError() {
	    String acct = emailField.getText().toString();
	    CPLog.d(TAG, "Resetting guid for acct "+acct);
		// Setting the mapping to 0 makes LoginTask generate a fresh guid; login() then rereads the
		// fields and shows the loading dialog again for the retry.
		cpa.setAccountGuid(acct, 0);
		login();
    }
	
	protected void setDeviceGuid(String accountName) {
	}
	
	/**
	 * Create a new deviceGuid and associates it with the accountname
	 * @param accountName
	 * @return the new guid
	 */
	private long assignAccountGuid(String accountName) {
		// The new id is stored against the account name so later logins to the same account reuse
		// this backup identity.
		long newGuid = UniqueId.generateId();
		cpa.setAccountGuid(accountName, newGuid);
		return newGuid;
	}

	class LoginTask extends AsyncTask<Void, Void, Boolean> {

		private String acctName;
		private String password;

		public LoginTask(String email, String password) {
			acctName = email;
			this.password = password;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Check the account guid mapping.
			long currGuid = cpa.getGuid();
			// Runs off the UI thread because reassignIdentity may block. A stored guid of 0 means
			// the account has no mapping yet.
			long acctGuid = cpa.getAccountGuid(acctName);
			CPLog.d(TAG, "Current Guid ["+currGuid+"]:AccountGuid[" + acctGuid+"]");
			// Stays true when no reassignment is needed, so authorization goes ahead with the
			// current identity.
			boolean rtn = true;
			if (acctGuid == 0) {
				// create a new and unique guid
				acctGuid = assignAccountGuid(acctName);
			}
			
			// reassign the device guid to ensure the *correct* backup set
			if (currGuid != acctGuid) {
				// Example: the device runs as guid 42 and this account maps to 57, so the identity
				// is switched to 57 before authorizing; if both are 42, nothing changes.
				CPLog.i(TAG, "Reassigning identity, newGuid="+acctGuid);
				rtn = getPeerService().reassignIdentity(acctGuid);
			}
			return rtn;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// call authorize to to log into CPC
			ServiceError preauthError;
			// onPostExecute runs on the UI thread. authorize returns null when the request was
			// accepted; the outcome then arrives later as an ACTION_CPC_AUTHORIZED or
			// ACTION_CPC_AUTHORIZATION_ERROR broadcast.
			if (success) {
				preauthError = getPeerService().authorize(acctName, password);
			} else {
				// we couldn't create a unique guid, something went super great wrong
				preauthError = ServiceError.GENERAL_ERROR;
			}
			// A non-null result is an error raised before any server round trip, and it goes
			// through the same display path as broadcast errors.
			if (preauthError != null) {
				handleLoginError(preauthError.toString());
			}
		}
		
	}

}
