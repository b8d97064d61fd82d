package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The identification with the remote peer completed; it is connected.
 */
public class JoinEvent extends PeerEvent {

    public JoinEvent(Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
    }
}
