/*
 * Base dialog that acts as the callback for a validation. A passing result runs the optional
 * validated command and then dismisses the dialog. A failing or null result is handed to the
 * subclass's onValidationError. Subclasses build their content in setupDialog.
 */
package com.renrilin.crashplan.android.validate;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.fragments.DatakeyDialog;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;

public abstract class ValidatedDialog extends Dialog implements ValidateCallback {

	private static final String TAG = "DatakeyDialog";
	private Context context;
	private PeerServiceBinder peerService;
	private DatakeyDialog.ValidatedCommand validatedCommand;
	private ProgressDialog progressDialog;

	public ValidatedDialog(Context context, PeerServiceBinder peerService, DatakeyDialog.ValidatedCommand validatedCommand) {
		super(context);
		this.context = context;
		this.peerService = peerService;
		progressDialog = buildProgressDialog();
		this.validatedCommand = validatedCommand;
		// setupDialog runs inside this constructor, before any subclass field initializers or
		// subclass constructor body, so it must not rely on subclass fields.
		setupDialog();
	}

	@SuppressWarnings("rawtypes")
    @Override
	public final void onValidated(ValidateResult result) {
		if (result != null && result.isValid()) {
			if (validatedCommand != null) {
				validatedCommand.execute();
			}
			dismiss();
		} else {
			onValidationError(result);
		}
	}

	private ProgressDialog buildProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setMessage(context.getString(R.string.dialog_validating));
		return dialog;
	}

	protected abstract void onValidationError(ValidateResult result);

	protected abstract void setupDialog();

}
