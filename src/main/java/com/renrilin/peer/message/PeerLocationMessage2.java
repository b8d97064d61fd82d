/*
 * Abstract base for peer messages that carry one PeerLocation, which IdentifierMessage2 and
 * IdentifierResponseMessage2 read and fill through the protected field and its accessors.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;

import java.io.Serializable;

public abstract class PeerLocationMessage2 extends PeerMessage implements ISecureMessage, Serializable {

	/**
	 * Unique identifier for Serialization
	 */
	private static final long serialVersionUID = -6536112095603171526L;

	protected PeerLocation location;
	
	public PeerLocationMessage2() {
		super();
	}
	
	public PeerLocationMessage2(PeerLocation location) {
		this.location = location;
	}
	
	public PeerLocationMessage2(long peerId, ILocation location) {
		// Always builds a plain PeerLocation, never a SecurePeerLocation.
		this.location = new PeerLocation(peerId, location);
	}
	
	public PeerLocation getLocation() {
		return location;
	}
	
	public void setLocation(PeerLocation location) {
		this.location = location;
	}

	public String toString() {
		// A null location prints as the class name plus ":no location".
		return this.location != null ? this.getClass().getName()+":"+location.toString() : this.getClass().getName()+":no location";
	}
}
