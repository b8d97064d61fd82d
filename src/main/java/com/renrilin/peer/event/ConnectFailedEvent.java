package com.renrilin.peer.event;

import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * A connect attempt to the remote peer failed; carries the cause, which may be null.
 */
public class ConnectFailedEvent extends PeerEvent {

    private final Exception exception;

    public ConnectFailedEvent(Peer sourcePeer, RemotePeer targetPeer, Exception exception) {
        super(sourcePeer, targetPeer);
        this.exception = exception;
    }

    public String toString() {
        return super.toString() + "[exception=" + exception + "]";
    }
}
