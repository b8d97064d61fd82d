package com.renrilin.peer.exception;

/**
 * A peer agent could not start up on a session.
 */
public class AgentStartUpException extends PeerException {

    private static final long serialVersionUID = 2812991279936L;

    public AgentStartUpException(String message, Throwable cause) {
        super(message, cause);
    }
}
