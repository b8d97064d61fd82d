package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * A connect attempt to the remote peer begins; carries the number of attempts made so far.
 */
public class ConnectingEvent extends PeerEvent {

    private final int connectAttempts;

    public ConnectingEvent(int connectAttempts, Peer sourcePeer, RemotePeer targetPeer) {
        super(sourcePeer, targetPeer);
        this.connectAttempts = connectAttempts;
    }

    public String toString() {
        return super.toString() + "[connectAttempts=" + connectAttempts + "]";
    }
}
