package com.renrilin.peer.exception;

/**
 * An agent of the same class is already registered with the peer.
 */
public class AgentExistsException extends PeerException {

    private static final long serialVersionUID = 10491839517916L;

    public AgentExistsException(String message) {
        super(message);
    }
}
