package com.renrilin.peer.exception;

/**
 * A remote peer was asked to take a connect state its session does not allow.
 */
public class InvalidConnectStateException extends PeerException {

    private static final long serialVersionUID = 2372344610419L;

    public InvalidConnectStateException(String message) {
        super(message);
    }
}
