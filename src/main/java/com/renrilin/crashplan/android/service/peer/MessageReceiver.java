package com.renrilin.crashplan.android.service.peer;

import com.ixlatra.common.CPVersion;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.messaging.Session;

/**
 * Base class for receivers that share the version compatibility check.
 */
public abstract class MessageReceiver {

	private static final String TAG = "MessageReceiver";

	/**
	 * Check versions and add the results to the message session. A message receiver will
	 * still need to handle the message appropriately when the versions are not valid.
	 * Additional valid conditions can be set by the caller.
	 */
	public boolean checkVersions(final Session session, final long remoteGuid, final long remoteVersion, final long remoteMinVersion, final Boolean... otherConditions) {
		// The private overload takes (guid, minVersion, version), an order different from this
		// method's parameters.
		boolean valid = checkVersions(remoteGuid, remoteMinVersion, remoteVersion);
		// With a null session, the extra conditions are ignored and nothing is recorded; only the
		// version result is returned.
		if (session != null) {
			// check against caller's other conditions if any
			if (!(otherConditions == null) && otherConditions.length > 0) {
				for (final Boolean otherCondition : otherConditions) {
					// A null entry throws NullPointerException when it is unboxed.
					valid &= otherCondition;
				}
			}
			// The result is stored under these keys for later readers of the session.
			session.put("PAC.VALID", valid);
			session.put("PAC.VERSION", remoteVersion);
		}
		return valid;
	}

	/**
	 * Check the peer's version against ours.
	 */
	private boolean checkVersions(final long remoteGuid, final long remoteMinVersion, final long remoteVersion) {
		boolean compatible = false;
		final long localVersion = AppConfig.getInstance().getCPVersion();
		final long localMinimumVersion = AppConfig.getInstance().getCPMinVersion();

		// Equal versions are always compatible. For example, with local 10 and local minimum 8:
		// remote 7 fails, remote 12 with minimum 11 fails, and remote 9 with minimum 9 passes.
		if (localVersion != remoteVersion) {
			// check if THEY have an old version
			if (remoteVersion < localMinimumVersion) {
				CPLog.i(TAG, "THEY have an old version, localMinVersion={" + CPVersion.asString(localMinimumVersion) + "}, remoteVersion={" + CPVersion.asString(remoteVersion) + "}, remoteGuid={" + remoteGuid + "}");
				return compatible;
			}
			// check if WE have an old version
			else if (localVersion < remoteMinVersion) {
				CPLog.i(TAG, "WE have an old version, localVersion={" + CPVersion.asString(localVersion) + "}, remoteMinVersion={" + CPVersion.asString(remoteMinVersion) + "}, remoteGuid={" + remoteGuid + "}");
				return compatible;
			}
		}

		compatible = true;
		return compatible;
	}

}
