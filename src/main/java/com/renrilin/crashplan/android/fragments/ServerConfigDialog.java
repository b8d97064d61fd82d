/*
 * Shows a full-screen dialog that asks for a server address, checks it asynchronously and, when
 * the check passes, stores the configuration and registers the server as the authority device. The
 * submit button builds a ServerConfig from the typed text, shows a progress dialog and starts a
 * ServerConfigValidator with this dialog as its callback. onValidated later dismisses the progress
 * dialog and either saves the config and closes, or shows a toast. The validator field is shared
 * with onBackPressed, so backing out cancels a check that is still running. Cancelling while no
 * server config is stored finishes the owning activity.
 */
package com.renrilin.crashplan.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.ServerConfig;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.crashplan.android.validate.ServerConfigValidator;
import com.renrilin.crashplan.android.validate.ValidateCallback;
import com.renrilin.crashplan.android.validate.ValidateResult;
import com.renrilin.peer.SecurePeerLocation;

public class ServerConfigDialog extends Dialog implements ValidateCallback<ServerConfig> {
    /**
     * Tag for the CPLog.d calls in onValidated and onBackPressed.
     */
    private static final String TAG = "DatakeyDialog";
    /**
     * Application object used for strings and the stored server config, and written to when a
     * check passes.
     */
    private CrashPlanApplication cpa;
    /**
     * Built once in the constructor and reused for every submit: shown before a check starts,
     * dismissed in onValidated or in the submit catch block.
     */
    private ProgressDialog progressDialog;
    protected EditText etServerAddress;
    /**
     * Replaced on each submit; it stays null until the first submit, which is why onBackPressed
     * tests it.
     */
    protected ServerConfigValidator validator;

    public ServerConfigDialog(Context ctx) {
        super(ctx);
        // cpa must be set before setupDialog, which formats text from its strings and whose cancel
        // listener reads its server config.
        cpa = Utils.getCpa(ctx);
        progressDialog = buildProgressDialog();
        setupDialog();
    }

    public ServerConfigDialog(Context ctx, int theme) {
        super(ctx, theme);
        // Same order as the other constructor: cpa, then the progress dialog, then setupDialog.
        cpa = Utils.getCpa(ctx);
        progressDialog = buildProgressDialog();
        setupDialog();
    }

    private void setupDialog() {
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_server_config);

        etServerAddress = (EditText) findViewById(R.id.dialog_serverconfig_address_entry);
        Button submitButton = (Button) findViewById(R.id.dialog_serverconfig_submit_button);
        TextView requiresText = (TextView) findViewById(R.id.dialog_serverconfig_requires_text);
        TextView getStartedText = (TextView) findViewById(R.id.dialog_serverconfig_get_started);

        // Puts the account name string into the login_page_info format string.
        requiresText.setText(String.format(cpa.getString(R.string.login_page_info), cpa.getString(R.string.product_account_name)));

        getStartedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the signup URL from resources in whatever app handles ACTION_VIEW for it.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v.getContext().getString(R.string.signup_url))));
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the keyboard! 
                InputMethodManager in = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                // Create configuration from user input.
                String address = etServerAddress.getText().toString();
                try {
                    // A malformed address can make this constructor throw; any exception from here
                    // through validate() goes to the catch below.
                    ServerConfig config = new ServerConfig(address);

                    // Validate configuration; onValidated in this class is called when finished.
                    validator = new ServerConfigValidator(ServerConfigDialog.this, config);
                    // The progress dialog is shown before validate() starts, and onValidated is
                    // where it is dismissed.
                    progressDialog.show();
                    validator.validate();
                } catch (Exception e) {
                    // The dismiss also covers an exception thrown after show() was reached.
                    progressDialog.dismiss();
                    String failedMsg = getContext().getString(R.string.invalid_server_address);
                    Toaster.l(getContext(), failedMsg);
                }
            }
        });

        // If user cancels dialog, and no server is configured, then finish the Activity.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The activity is finished only when no config is stored; if an earlier server is
                // still set, cancelling just closes the dialog.
                if (cpa.getServerConfig() == null) {
                    Activity loginActivity = getOwnerActivity();
                    loginActivity.finish();
                }
            }
        });
    }

    private ProgressDialog buildProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(getContext());
        // Indeterminate spinner that the user can cancel while a check runs.
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setMessage(getContext().getString(R.string.dialog_validating));
        return dialog;
    }

    @Override
    public void onValidated(ValidateResult<ServerConfig> result) {
        CPLog.d(TAG, "ValidatedResult=" + result);
        progressDialog.dismiss();

        // A null result counts as a failure. On success the order is: store the config, register
        // the authority device, then close the dialog.
        if (result != null && result.isValid()) {
            ServerConfig config = result.getResult();
            cpa.setServerConfig(config);
            updateSocialNetwork(config);
            dismiss();
        } else {
            String failedMsg = getContext().getString(R.string.server_unavailable);
            Toaster.l(getContext(), failedMsg);
        }
    }

    @Override
    public void onBackPressed() {
        CPLog.d(TAG, "back pressed, validator=" + validator);
        // Only the latest validator is cancelled; before any submit there is nothing to cancel.
        if (validator != null) {
            validator.cancel();
        }

        super.onBackPressed();
    }

    private void updateSocialNetwork(ServerConfig config) {
        // Register the configured server as the authority device.
        Device cpc = new Device(new SecurePeerLocation(cpa.getCpcGuid(), config.getPrimaryAddress()));
        cpc.setPublicLocation(config.getSecondaryAddress());
        cpc.setName("CPC Seed");
        cpc.setTransportPublicKeyRequestable(true);
        // setCpc also marks the location as host, so Device.isHost is true for this device.
        cpc.setCpc(true);

        DevicesManager.setAuthority(getContext(), cpc);
    }

    @Override
    public void show() {
        super.show();

        ServerConfig config = cpa.getServerConfig();
        if (config != null) {
            // Prefills the entry with the stored primary address so the current server can be
            // edited.
            etServerAddress.setText(config.getPrimaryAddress().getFullAddress());
        }

        // make the dialog fill the screen
        getWindow().setLayout(-1, -1);
    }
}
