/*
 * Validates a server config and hands the outcome to a ValidateCallback as a ValidateResult with
 * no error message. An empty or malformed primary address fails at once on the calling thread,
 * without any network test. Otherwise ServerPingTask runs ServerConfigValidationWorker in the
 * background, and onPostExecute delivers the result on the main thread. The delivered config is
 * the worker's, which may have its addresses swapped.
 */
package com.renrilin.crashplan.android.validate;

import android.os.AsyncTask;

import com.renrilin.crashplan.android.data.ServerConfig;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.messaging.Location;

public class ServerConfigValidator {
	public class ServerPingTask extends AsyncTask<ServerConfig, Void, ServerConfigValidationWorker.ServerConfigValidatorResult> {
		@Override
		protected void onPostExecute(ServerConfigValidationWorker.ServerConfigValidatorResult taskResult) {
			notifyResult(taskResult);
		}

		@Override
		protected ServerConfigValidationWorker.ServerConfigValidatorResult doInBackground(ServerConfig... params) {
			ServerConfig config = params[0];
			ServerConfigValidationWorker worker = new ServerConfigValidationWorker(config);
			return worker.validate();
		}
	}

	private static final String TAG = "ServerConfigValidator";
	private ValidateCallback<ServerConfig> validatable;
	private ServerConfig config;
	private ServerPingTask pingTask;

	public ServerConfigValidator(ValidateCallback<ServerConfig> validatable, ServerConfig config) {
		this.validatable = validatable;
		this.config = config;
	}

	public void validate() {
		// The cast requires the primary address to be a Location; any other type throws
		// ClassCastException here.
		Location primaryLocation = (Location) config.getPrimaryAddress();
		if (Utils.truthy(primaryLocation.getFullAddress()) && primaryLocation.isFullAddressValid()) {
			executePingTask();
		} else {
			ServerConfigValidationWorker.ServerConfigValidatorResult taskResult = new ServerConfigValidationWorker.ServerConfigValidatorResult();
			taskResult.succeeded = false;
			taskResult.config = config;
			notifyResult(taskResult);
		}
	}

	/**
	 * An AsyncTask cancelled before it finishes does not run onPostExecute, so the callback is not
	 * called for that task. When no task was started, this does nothing.
	 */
	public void cancel() {
		if (pingTask != null) {
			pingTask.cancel(true);
		}
	}

	public void notifyResult(ServerConfigValidationWorker.ServerConfigValidatorResult taskResult) {
		ValidateResult<ServerConfig> result = new ValidateResult<ServerConfig>(taskResult.succeeded, null, taskResult.config);
		validatable.onValidated(result);
	}

	protected void executePingTask() {
		pingTask = new ServerPingTask();
		pingTask.execute(config);
	}
}
