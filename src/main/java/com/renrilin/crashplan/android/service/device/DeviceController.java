/*
 * Sends a GetComputerRequest for a user to a peer. When the request cannot be sent, it broadcasts
 * a refresh failure followed by a social-network change.
 */
package com.renrilin.crashplan.android.service.device;

import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.protos.core.CommandMessages;

public class DeviceController {

    boolean validateRestoreFileChecksums = true;
    final PeerService service;

    public DeviceController(PeerService service) {
        this.service = service;
    }
    
    public void getDeviceUpdates(RemotePeer peer, long userId) {
        CommandMessages.GetComputerRequest.Builder msgBuilder = CommandMessages.GetComputerRequest.newBuilder().setUserId(userId);
        boolean msgSent = false;
        // The peer must not be null. An unconnected peer skips sending and takes the failure path,
        // as does a false result from sendMessage.
        if (peer.isConnected()) {
            msgSent = service.sendMessage(peer, ProtoFactory.WrapMessage(msgBuilder.build()));
        }
        if (!msgSent) {
            service.getEventBroadcaster().sendSocialNetworkRefreshFailure();
            service.getEventBroadcaster().sendSocialNetworkChanged();
        }
    }
}
