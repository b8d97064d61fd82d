/*
 * Handles two incoming peer messages through overloaded receiveMessage methods: keep-alives are
 * only logged, and a version message drives a version exchange and compatibility check. The remote
 * peer is taken from the message's session under "REMOTE_PEER"; without one, the session is
 * closed.
 */
package com.renrilin.crashplan.android.service.peer;

import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.service.CPServiceInternal;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.CommonMessages;
import com.renrilin.protos.PeerMessages;

public class PeerMessageReceiver extends MessageReceiver {
    private static final String TAG = "PeerMessageReceiver";

    private CrashPlanApplication app;
    private CPServiceInternal service;

    public PeerMessageReceiver(CrashPlanApplication app, CPServiceInternal service) {
        this.app = app;
        this.service = service;
    }

    public void receiveMessage(ProtoWrapper msgWrapper, PeerMessages.KeepAliveMessage message) {
        CPLog.d(TAG, "Received KeepAliveMessage");
    }

    /**
     * The remote side counts as authority when it is direct, is host, or has the larger guid.
     * Example: with our guid 5 and theirs 9, isAuthority is true and no reply is sent; with ours 9
     * and theirs 5 and neither flag set, we reply with our version and minimum version.
     */
    public void receiveMessage(ProtoWrapper msgWrapper, CommonMessages.VersionMessage message) {
        RemotePeer peer = getRemotePeer(msgWrapper);
        if (peer == null) {
            CPLog.w(TAG, "MISSING REMOTE PEER! Closing session.");
            msgWrapper.getSession().close();
        } else {
            long myGuid = app.getGuid();
            long theirGuid = peer.getGuid();

            boolean isAuthority = peer.isDirect() || peer.isHost() || myGuid < theirGuid;
            if (!isAuthority) {
                CommonMessages.VersionMessage.Builder builder = CommonMessages.VersionMessage.newBuilder();
                builder.setVersion(AppConfig.getInstance().getCPVersion());
                builder.setMinimumVersion(AppConfig.getInstance().getCPMinVersion());
                service.sendMessage(peer, ProtoFactory.WrapMessage(builder.build()));
            }

            // The compatibility check runs whether or not a reply was sent. On failure the peer is
            // disconnected and marked not reconnectable.
            boolean validVersions = checkVersions(msgWrapper.getSession(), theirGuid, message.getVersion(), message.getMinimumVersion());
            if (!validVersions) {
                CPLog.w(TAG, "Peer Versions are not compatible, disconnect.");
                peer.disconnect();
                peer.setReconnectable(false);
            }
        }
    }

    /**
     * Returns null when the session has no entry under "REMOTE_PEER".
     */
    protected RemotePeer getRemotePeer(IMessage message) {
        return (RemotePeer) message.getSession().get("REMOTE_PEER");
    }
}
