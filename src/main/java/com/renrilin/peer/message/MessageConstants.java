package com.renrilin.peer.message;

/**
 * Shared names for session lookups. Values must match across readers and writers.
 */
public interface MessageConstants {

    public static final String ANONYMOUS_PEER = "ANONYMOUS_PEER";
	/**
     * Name of the session property in which the remote peer is stored.
     */
	public static final String REMOTE_SESSION_KEY = "REMOTE_PEER";

}
