/*
 * Reports that a peer's session to a remote peer ended, and carries that ended session alongside
 * the source and target peers.
 */
package com.renrilin.peer.event;

import com.renrilin.messaging.Session;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * The session to the remote peer ended.
 */
public class DisconnectedEvent extends PeerEvent {

    private final Session session;

    public DisconnectedEvent(Peer sourcePeer, RemotePeer targetPeer, Session session) {
        super(sourcePeer, targetPeer);
        this.session = session;
    }

    /**
     * Adds the ended session after the base text of source and target.
     */
    public String toString() {
        return super.toString() + "[session=" + session + "]";
    }
}
