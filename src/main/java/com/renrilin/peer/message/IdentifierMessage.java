package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

/**
 * Legacy form of IdentifierMessage2: the sender's location, its address as the reflector sees it,
 * and the location of the peer it means to reach.
 */
@Deprecated
public class IdentifierMessage extends PeerLocationMessage implements ISecureMessage, IIdentifierMessage {

	private static final long serialVersionUID = -6021540938123652151L;

	private LocationM12 reflectorAddress;

	private PeerLocationM12 targetLocation;

	public IdentifierMessage() {
		super();
	}

	public LocationM12 getReflectorAddress() {
		return reflectorAddress;
	}

	public void setReflectorAddress(LocationM12 reflectorAddress) {
		this.reflectorAddress = reflectorAddress;
	}

	public PeerLocationM12 getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(PeerLocationM12 targetLocation) {
		this.targetLocation = targetLocation;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
