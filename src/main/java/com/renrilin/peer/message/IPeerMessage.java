package com.renrilin.peer.message;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.peer.RemotePeer;

/**
 * A message bound to a remote peer that exposes the peer and its guid.
 */
public interface IPeerMessage extends IPriorityMessage {

	/**
	 * unique identifier for serialization.
	 */
	public static final long serialVersionUID = 6088561577153208252L;
	
	/**
	 * Get the RemotePeer
	 */
	public RemotePeer getRemotePeer();
	
	
	/**
	 * Get the remote peer guid
	 */
	public long getRemoteGuid();
	
}
