/*
 * Command that asks the device controller for one user's computer list on the given peer. Any
 * error reported before it runs is broadcast as a social-network refresh failure.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.device.DeviceController;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.peer.RemotePeer;

public class DeviceUpdatesCommand implements IServerCommand {

    PeerService service;
    DeviceController deviceController;
    long userId;

    public DeviceUpdatesCommand(PeerService service, DeviceController deviceController, long userId) {
        this.service = service;
        this.deviceController = deviceController;
        this.userId = userId;
    }

    public void execute(RemotePeer peer) {
        deviceController.getDeviceUpdates(peer, userId);
    }

    /**
     * The error value is ignored, and every error gives the same refresh failure event.
     */
    public void onError(RemotePeer authority, ServiceError error) {
        service.getEventBroadcaster().sendSocialNetworkRefreshFailure();
    }
}
