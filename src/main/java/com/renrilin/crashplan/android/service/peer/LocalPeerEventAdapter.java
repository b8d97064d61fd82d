/*
 * Turns peer connection events into application CPEvents sent through the PeerController, and
 * performs the version handshake when a peer joins. On join the remote guid is looked up as a
 * known device. Unknown peers are disconnected without any event. Known ones receive a version
 * message whose type depends on the device's kind, followed by a PEER_JOINED event. Disconnects
 * and failed connects also log the current network state at WARN before their event goes out.
 */
package com.renrilin.crashplan.android.service.peer;

import android.util.Log;

import com.renrilin.crashplan.android.contentproviders.devices.DevicesManager;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.event.CPEvent;
import com.renrilin.crashplan.android.event.CPEventType;
import com.renrilin.crashplan.android.model.Device;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.peer.PeerEventAdapter;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.ConnectAttemptCycleFailedEvent;
import com.renrilin.peer.event.ConnectFailedEvent;
import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.UtilsMessages;
import com.google.protobuf.ByteString;

public class LocalPeerEventAdapter extends PeerEventAdapter {
    private static final String TAG = "LocalPeerEventAdapter";

    /**
     * Property keys and value sent in the CPC handshake to describe this device's operating
     * system.
     */
    public static final String OS_NAME_PROPERTY = "os.name";
    public static final String OS_VERSION_PROPERTY = "os.version";
    public static final String ANDROID_OS_NAME = "Android";

    private PeerController controller;
    private CrashPlanApplication app;

    public LocalPeerEventAdapter(PeerController controller, CrashPlanApplication app) {
	this.controller = controller;
	this.app = app;
    }

    @Override
    public void handleEvent(ConnectingEvent event) {
	CPLog.i(TAG, "Received ConnectingEvent::" + event.getTargetPeer());
	CPEvent cpEvent = new CPEvent(CPEventType.PEER_CONNECTING, event.getTargetPeer().getGuid());
	controller.sendEvent(cpEvent);
    }

    @Override
    public void handleEvent(ConnectedEvent event) {
	// Only logged; listeners learn of a usable connection from the PEER_JOINED event sent on join.
	CPLog.i(TAG, "Received ConnectedEvent::" + event.getTargetPeer());
    }

    @Override
    public void handleEvent(JoinEvent event) {
	CPLog.i(TAG, "Received JoinEvent::" + event.getTargetPeer());
	RemotePeer remotePeer = event.getTargetPeer();

	Device device = DevicesManager.getDevice(app, remotePeer.getGuid());
	Device authority = DevicesManager.getAuthority(app);

	// An unknown peer is dropped and no PEER_JOINED event is sent, so listeners never see it join.
	if (device == null) {
	    CPLog.w(TAG, "Closing connection to unknown peer, " + remotePeer);
	    remotePeer.disconnect();
	} else {
	    // A missing authority is only logged. The handshake continues, and the storage branch then
	    // sets no master cluster guid from it.
	    if (authority == null) {
		CPLog.w(TAG, "No authority found!");
	    }

	    // isCpc is tested first, so a device that would also pass isStorageServer still gets the
	    // CPC handshake.
	    if (device.isCpc()) {
		final CommonMessages.CPCVersionMessage2.Builder builder = CommonMessages.CPCVersionMessage2.newBuilder();
		builder.setVersion(AppConfig.getInstance().getCPVersion());

		final UtilsMessages.KeyValuePair.Builder minVerProp = UtilsMessages.KeyValuePair.newBuilder();
		// The minimum version travels as decimal text in UTF-8, for example 3 becomes "3", the
		// same form CPCMessageReceiver parses from a reply's minimumVersion property.
		minVerProp.setKey("minimumVersion").setValue(ByteString.copyFromUtf8("" + AppConfig.getInstance().getCPMinVersion()));
		builder.addProperties(minVerProp);

		final UtilsMessages.KeyValuePair.Builder osNameProp = UtilsMessages.KeyValuePair.newBuilder();
		osNameProp.setKey(OS_NAME_PROPERTY).setValue(ByteString.copyFromUtf8(ANDROID_OS_NAME));
		builder.addProperties(osNameProp);

		final UtilsMessages.KeyValuePair.Builder osVersionProp = UtilsMessages.KeyValuePair.newBuilder();
		osVersionProp.setKey(OS_VERSION_PROPERTY).setValue(ByteString.copyFromUtf8(AppConfig.getInstance().getOSRelease()));
		builder.addProperties(osVersionProp);

		controller.sendMessage(remotePeer, ProtoFactory.WrapMessage(builder.build()));
	    } else if (device.isStorageServer()) {
		final CommonMessages.CPCSlaveVersionMessage.Builder builder = CommonMessages.CPCSlaveVersionMessage.newBuilder();
		builder.setVersion(AppConfig.getInstance().getCPVersion());
		builder.setMinimumVersion(AppConfig.getInstance().getCPMinVersion());
		builder.setLoginKey(ByteString.copyFrom(app.getLoginKey().array()));
		// The storage handshake carries the login key and asks to use the slave cluster, with the
		// master cluster guid taken from the authority when one exists.
		builder.setUsingSlaveCluster(true);
		if (authority != null) {
		    builder.setMasterClusterGuid(authority.getClusterAuthorityGuid());
		}

		// A provider authority is also asked to include its provider social network, while a
		// provider destination replaces the master cluster guid with its own provider cluster
		// guid.
		if (device.isProviderAuthority()) {
		    builder.setIncludeProviderSocialNetwork(true);
		} else if (device.isProviderDestination()) {
		    builder.setMasterClusterGuid(device.getProviderClusterGuid());
		}

		controller.sendMessage(remotePeer, ProtoFactory.WrapMessage(builder.build()));
	    } else {
		// Any other known device gets the plain version message with just version and minimum
		// version.
		final CommonMessages.VersionMessage.Builder builder = CommonMessages.VersionMessage.newBuilder();
		builder.setVersion(AppConfig.getInstance().getCPVersion());
		builder.setMinimumVersion(AppConfig.getInstance().getCPMinVersion());
		controller.sendMessage(remotePeer, ProtoFactory.WrapMessage(builder.build()));
	    }

	    CPEvent cpEvent = new CPEvent(CPEventType.PEER_JOINED, event.getTargetPeer().getGuid());
	    controller.sendEvent(cpEvent);
	}
    }

    @Override
    public void handleEvent(DisconnectedEvent event) {
	CPLog.w(TAG, "Received DisconnectedEvent::" + event.getTargetPeer());
	ConnectionStateLogger.logNetworkState(app, Log.WARN);
	CPEvent cpEvent = new CPEvent(CPEventType.PEER_DISCONNECTED, event.getTargetPeer().getGuid());
	controller.sendEvent(cpEvent);
    }

    @Override
    public void handleEvent(ConnectFailedEvent event) {
	CPLog.w(TAG, "Received ConnectFailedEvent::" + event.getTargetPeer());
	ConnectionStateLogger.logNetworkState(app, Log.WARN);
	CPEvent cpEvent = new CPEvent(CPEventType.PEER_CONNECT_FAILED, event.getTargetPeer().getGuid());
	controller.sendEvent(cpEvent);
    }

    /**
     * A whole failed cycle of connect attempts is reported with the same PEER_CONNECT_FAILED type
     * as a single failed attempt, so listeners cannot tell them apart by type.
     */
    public void handleEvent(ConnectAttemptCycleFailedEvent event) {
	CPLog.w(TAG, "Received ConnectAttemptCycleFailedEvent::" + event.getTargetPeer());
	ConnectionStateLogger.logNetworkState(app, Log.WARN);
	CPEvent cpEvent = new CPEvent(CPEventType.PEER_CONNECT_FAILED, event.getTargetPeer().getGuid());
	controller.sendEvent(cpEvent);
    }

}
