package com.renrilin.peer.message;

import com.renrilin.messaging.message.Message;
import com.renrilin.peer.RemotePeer;

/**
 * Base of the messages exchanged between peers. The remote peer is the one the message's session
 * is bound to.
 */
public abstract class PeerMessage extends Message implements IPeerMessage {

	private static final long serialVersionUID = -1453236390727342385L;

	public PeerMessage() {
		super();
	}

	public RemotePeer getRemotePeer() {
		return PeerMessageUtil.getRemotePeer(this);
	}

	public long getRemoteGuid() {
		return PeerMessageUtil.getRemoteGuid(getRemotePeer());
	}
}
