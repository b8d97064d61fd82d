/*
 * Runs a blocking reachability check for a server config, which ServerConfigValidator runs inside
 * an AsyncTask. It tests the primary address first, and tests the secondary only if the primary
 * fails and a secondary exists. When only the secondary answers, the returned config is rebuilt
 * with the two addresses swapped, so the reachable one becomes primary. Otherwise the original
 * config is returned unchanged.
 */
package com.renrilin.crashplan.android.validate;

import com.renrilin.crashplan.android.data.ServerConfig;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.net.ConnectivityTester;

public class ServerConfigValidationWorker {
	private static final String TAG = "ServerConfigValidationWorker";

	/* timeout of a single connect attempt */
	public static final int ATTEMPT_TIMEOUT = 1000;
	/* overall timeout for testing one address */
	public static final long TEST_TIMEOUT = 5 * 1000;

	ServerConfig config;

	public ServerConfigValidationWorker(ServerConfig config) {
		this.config = config;
	}

	public ServerConfigValidatorResult validate() {
		CPLog.d(TAG, "Testing Primary Address:" + config.getPrimaryAddress().getFullAddress());
		ConnectivityTester.ConnectivityTestResult testResult = ConnectivityTester.isReachable(config.getPrimaryAddress().getAddress(), config.getPrimaryAddress().getPort(), ATTEMPT_TIMEOUT,
				TEST_TIMEOUT);

		CPLog.d(TAG, "Primary Address reachable=" + testResult.isReachable());
		// Example: if the primary is down and the secondary is null, no second test runs, and the
		// result fails with the original config.
		if (!testResult.isReachable() && config.getSecondaryAddress() != null) {
			CPLog.d(TAG, "Testing Secondary Address:" + config.getSecondaryAddress().getFullAddress());
			testResult = ConnectivityTester.isReachable(config.getSecondaryAddress().getAddress(), config.getSecondaryAddress().getPort(), ATTEMPT_TIMEOUT, TEST_TIMEOUT);
			CPLog.d(TAG, "Secondary Address reachable=" + testResult.isReachable());
			if (testResult.isReachable()) {
				CPLog.d(TAG, "Reorder ServerConfig Addresses");
				config = new ServerConfig(config.getSecondaryAddress().getFullAddress(), config.getPrimaryAddress().getFullAddress());
			}
		}

		ServerConfigValidatorResult result = new ServerConfigValidatorResult();
		result.succeeded = testResult.isReachable();
		result.config = config;
		return result;
	}

	/**
	 * The package-private fields are filled in directly by this worker and by
	 * ServerConfigValidator, and succeeded mirrors the last test that ran.
	 */
	public static class ServerConfigValidatorResult {
		boolean succeeded;
		ServerConfig config;
	}

}
