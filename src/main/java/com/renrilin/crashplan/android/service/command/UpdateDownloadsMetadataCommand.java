/*
 * Command that has the archive controller update download metadata on a peer from the given
 * destination usage.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.ArchiveController;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.DestinationUsage;
import com.renrilin.peer.RemotePeer;

public class UpdateDownloadsMetadataCommand implements IServerCommand {

    PeerService service;
    ArchiveController archiveController;
    DestinationUsage usage;


    public UpdateDownloadsMetadataCommand(PeerService service, ArchiveController archiveController, DestinationUsage usage) {
        this.service = service;
        this.archiveController = archiveController;
        this.usage = usage;
    }

    public void execute(RemotePeer peer) {
        archiveController.updateDownloadsMetadata(peer, usage);
    }

    /**
     * Failures are broadcast as a social-network refresh failure, the same event
     * DeviceUpdatesCommand sends, and the error value is not used.
     */
    public void onError(RemotePeer authority, ServiceError error) {
        service.getEventBroadcaster().sendSocialNetworkRefreshFailure();
    }
}
