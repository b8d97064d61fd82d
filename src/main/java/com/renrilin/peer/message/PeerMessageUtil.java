package com.renrilin.peer.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;

/**
 * Finds the remote peer of a received message: the one its session was bound to.
 */
final class PeerMessageUtil {

	private PeerMessageUtil() {
	}

	/**
	 * The remote peer stored on the message's session, or null.
	 */
	static RemotePeer getRemotePeer(IMessage message) {
		Session session = message.getSession();
		return session != null ? (RemotePeer) session.get(MessageConstants.REMOTE_SESSION_KEY) : null;
	}

	/**
	 * The guid of the remote peer, or 0 when there is none.
	 */
	static long getRemoteGuid(RemotePeer remotePeer) {
		return remotePeer != null ? remotePeer.getGuid() : 0;
	}
}
