package com.renrilin.peer.message;

/**
 * Errors a peer response can carry that are not specific to one kind of message.
 */
public enum PeerError {
	UNKNOWN_ERROR
}
