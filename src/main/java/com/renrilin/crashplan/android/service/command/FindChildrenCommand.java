/*
 * Command that asks the archive controller for the children of one node on a peer.
 */
package com.renrilin.crashplan.android.service.command;

import com.renrilin.crashplan.android.service.ServiceError;
import com.renrilin.crashplan.android.service.archive.ArchiveController;
import com.renrilin.crashplan.android.service.archive.ArchiveError;
import com.renrilin.crashplan.android.service.peer.PeerService;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.peer.RemotePeer;

public class FindChildrenCommand implements IServerCommand {

    ArchiveController archiveController;
    UniqueNode node;
    PeerService service;

    public FindChildrenCommand(PeerService service, ArchiveController archiveController, UniqueNode node) {
        this.service = service;
        this.archiveController = archiveController;
        this.node = node;
    }

    @Override
    public void execute(RemotePeer peer) {
        archiveController.findChildren(peer, node);
    }

    /**
     * Any ServiceError, whether no peer, unavailable server or missing credentials, is reported as
     * ArchiveError.NOT_AUTHORIZED, with the ServiceError's text as the detail.
     */
    @Override
    public void onError(RemotePeer authority, ServiceError error) {
        service.getEventBroadcaster().sendArchiveError(ArchiveError.NOT_AUTHORIZED, error.toString());
    }
}
