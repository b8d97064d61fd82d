/*
 * Base for events about one remote peer: holds the publishing peer and the remote peer, and
 * derives the event's name and text from them.
 */
package com.renrilin.peer.event;

import com.renrilin.event.IEvent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.RemotePeer;

/**
 * An event a Peer publishes about one of its remote peers.
 */
public abstract class PeerEvent implements IEvent {

    private final Peer sourcePeer;

    private final RemotePeer targetPeer;

    protected PeerEvent(Peer sourcePeer, RemotePeer targetPeer) {
        this.sourcePeer = sourcePeer;
        this.targetPeer = targetPeer;
    }

    public Peer getSourcePeer() {
        return sourcePeer;
    }

    public RemotePeer getTargetPeer() {
        return targetPeer;
    }

    /**
     * The name is the concrete subclass's simple name, for example "JoinEvent" for a JoinEvent, so
     * subclasses need not supply one.
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Object getSource() {
        return sourcePeer;
    }

    public String toString() {
        return getName() + "[source=" + sourcePeer + ", target=" + targetPeer + "]";
    }
}
