/*
 * Handles version, social-network and service-command messages from remote peers. Each handler
 * reads the RemotePeer stored in the session under "REMOTE_PEER" and throws if it is absent. Three
 * of the four then ignore the message unless that peer's guid is the authority guid. Version
 * replies go through the inherited checkVersions, and a failed check disconnects the peer and
 * marks it not reconnectable. Accepted computer lists are passed to an updater from
 * SocialNetworkUpdaterFactory, while block and command cases become broadcasts through the
 * service's event broadcaster.
 */
package com.renrilin.crashplan.android.service.peer;

import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.service.socialnetwork.ComputerList;
import com.renrilin.crashplan.android.service.socialnetwork.ISocialNetworkUpdater;
import com.renrilin.crashplan.android.service.socialnetwork.SocialNetworkUpdaterFactory;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.UtilsMessages;

public class CPCMessageReceiver extends MessageReceiver {

	private static final String TAG = "CPCMessageReceiver";

	private final CrashPlanApplication app;
	private final CPServiceInternal service;

	private static final String REAUTHORIZE_COMMAND = "reauthorize";

	public CPCMessageReceiver(final CrashPlanApplication app, final CPServiceInternal service) {
		this.app = app;
		this.service = service;
	}

	/**
	 * Handles the authority's version reply. The sender must be the authority, and the reply's
	 * version is checked against this app's version range. The outcome either signals that an app
	 * update is needed or triggers reauthorization through the service.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, final CommonMessages.CPCVersionResponseMessage2 msg) {
		CPLog.d(TAG, "ReceiveMessage CPCVersionResponseMessage2");

		final RemotePeer remote = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
		if (remote == null) {
			throw new RuntimeException("Received message without RemotePeer in session");
		}

		if (!isMessageFromAuthority(remote)) {
			CPLog.w(TAG, "Received CPC message from non-authority, ignore. remote=" + remote + ", msg=" + msg);
			return;
		}

		final long remoteVersion = msg.getVersion();
		// With no usable minimumVersion property, the remote minimum equals its version. For
		// example, a reply of version 6 against a local version 5 whose own minimum is 3 fails,
		// because 5 is below 6.
		long remoteMinimumVersion = remoteVersion;

		// check minimum version property
		for (final UtilsMessages.KeyValuePair property : msg.getPropertiesList()) {
			if (property.getKey().equals("minimumVersion") && property.getValue() != null) {
				// The value is read as UTF-8 decimal text. A non-numeric value makes parseLong
				// throw NumberFormatException, and if the property repeats, the last one wins.
				remoteMinimumVersion = Long.parseLong(property.getValue().toStringUtf8());
			}
		}

		final long remoteGuid = remote.getGuid();
		// Besides returning the result, checkVersions stores it and the remote version in the
		// session under PAC.VALID and PAC.VERSION.
		final boolean valid = checkVersions(wrapper.getSession(), remoteGuid, remoteVersion, remoteMinimumVersion);
		if (!valid) {
			CPLog.w(TAG, "Version not are not compatible with CPC, require app update");
			service.getEventBroadcaster().sendUpdateAvailable();

			// On an incompatible version the update broadcast goes out first, then the peer is
			// disconnected and marked not reconnectable.
			remote.disconnect();
			remote.setReconnectable(false);
		} else {
			service.reauthorize();
		}
	}

	/**
	 * Handles a storage peer's version reply. No authority check is made here, so the version
	 * check and the reply's authorized flag decide whether the connection stays. A social-network
	 * update carried in the reply is applied only when both pass.
	 */
	public void receiveMessage(final ProtoWrapper wrapper, final CommonMessages.CPCSlaveVersionResponseMessage msg) {
		final RemotePeer remote = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
		if (remote == null) {
			throw new RuntimeException("Received message without RemotePeer in session");
		}

		final long remoteVersion = msg.getVersion();
		final long remoteMinimumVersion = msg.getMinimumVersion();
		final boolean valid = checkVersions(wrapper.getSession(), remote.getGuid(), remoteVersion, remoteMinimumVersion);
		if (!valid) {
			CPLog.w(TAG, "Versions are not compatible disconnecting peer");
			remote.disconnect();
			remote.setReconnectable(false);
		} else {
			if (!msg.getAuthorized()) {
				CPLog.w(TAG, "Not authorized on Storage Node, disconnecting");
				remote.disconnect();
				remote.setReconnectable(false);
			} else {
				if (msg.hasProviderSocialNetworkChangedMessage()) {
					final CommonMessages.CPCSocialNetworkChangedMessage snMsg = msg.getProviderSocialNetworkChangedMessage();
					final ISocialNetworkUpdater<ComputerList> snu = SocialNetworkUpdaterFactory.getSocialNetworkUpdater(
							app, snMsg);
					snu.updateSocialNetwork(new ComputerList(snMsg.getComputersList()));
				}
			}
		}

	}

	public void receiveMessage(final ProtoWrapper wrapper, final CommonMessages.CPCSocialNetworkChangedMessage msg) {
		CPLog.d(TAG, "ReceiveMessage: " + msg.getClass().getSimpleName());

		final RemotePeer remote = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
		if (remote == null) {
			throw new RuntimeException("Received message without RemotePeer in session");
		}

		if (!isMessageFromAuthority(remote)) {
			CPLog.w(TAG, "Received CPC message from non-authority, ignore. remote=" + remote + ", msg=" + msg);
			return;
		}

		// A matching entry for this device that is blocked triggers a deauthorize broadcast and
		// returns before the computer list is applied. Matching entries that are not blocked fall
		// through to the update.
		for (final CommonMessages.Computer computer : msg.getComputersList()) {
			if (computer.getSecurePeerLocation().getPeerId() == app.getGuid()) {
				if (computer.getBlocked()) {
					service.getEventBroadcaster().sendDeauthorizeCommand();
					return;
				}
			}
		}

		final ISocialNetworkUpdater<ComputerList> snu = SocialNetworkUpdaterFactory.getSocialNetworkUpdater(app, msg);
		snu.updateSocialNetwork(new ComputerList(msg.getComputersList()));
	}

	public void receiveMessage(final ProtoWrapper wrapper, final CommonMessages.CPCServiceCommand msg) {
		CPLog.d(TAG, "ReceiveMessage: " + msg.getClass().getSimpleName());

		final RemotePeer remote = (RemotePeer) wrapper.getSession().get("REMOTE_PEER");
		if (remote == null) {
			throw new RuntimeException("Received message without RemotePeer in session");
		}

		if (!isMessageFromAuthority(remote)) {
			CPLog.w(TAG, "Received CPC message from non-authority, ignore. remote=" + remote + ", msg=" + msg);
			return;
		}

		final String cmd = msg.getCommand();

		if (!REAUTHORIZE_COMMAND.equals(cmd)) {
			CPLog.w(TAG, "Received unsupported command[" + cmd + "], ignoring");
			return;
		}

		// this is a deauthorize command sent from CPC
		service.getEventBroadcaster().sendDeauthorizeCommand();
	}

	/**
	 * Compares guids only: true when the remote peer's guid equals the guid of the object returned
	 * by app.getCPC().
	 */
	private boolean isMessageFromAuthority(final RemotePeer remotePeer) {
		final long authorityGuid = app.getCPC().getGuid();
		return remotePeer.getGuid() == authorityGuid;
	}

}
