package com.renrilin.peer.exception;

/**
 * The remote peer has no open session to send on.
 */
public class PeerUnavailableException extends PeerException {

    private static final long serialVersionUID = 27299649431838L;

    public PeerUnavailableException() {
        super("Peer unavailable");
    }
}
