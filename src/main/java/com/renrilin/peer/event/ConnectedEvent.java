package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The session to the remote peer is ready, before identification.
 */
public class ConnectedEvent extends PeerEvent {

    public ConnectedEvent(Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
    }
}
