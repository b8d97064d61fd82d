package com.renrilin.peer.exception;

/**
 * A peer agent could not tear down on a session.
 */
public class AgentTearDownException extends PeerException {

    private static final long serialVersionUID = 13884118471288L;

    public AgentTearDownException() {
        super();
    }

    public AgentTearDownException(String message, Throwable cause) {
        super(message, cause);
    }
}
