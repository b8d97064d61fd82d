package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * Every address of the remote peer was tried and none connected.
 */
public class ConnectAttemptCycleFailedEvent extends PeerEvent {

    public ConnectAttemptCycleFailedEvent(Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
    }
}
