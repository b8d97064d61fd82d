package com.renrilin.peer.exception;

/**
 * Something done with a peer or its agents failed.
 */
public class PeerException extends Exception {

    private static final long serialVersionUID = 198932532422983L;

    public PeerException() {
        super();
    }

    public PeerException(String message) {
        super(message);
    }

    public PeerException(String message, Throwable cause) {
        super(message, cause);
    }
}
