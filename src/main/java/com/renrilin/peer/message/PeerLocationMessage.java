/*
 * Deprecated abstract base for peer messages that carry one legacy PeerLocationM12; subclasses add
 * their own fields around it.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.PeerLocationM12;

import java.io.Serializable;

@Deprecated
public abstract class PeerLocationMessage extends PeerMessage implements ISecureMessage, Serializable {

	/**
	 * Unique identifier for Serialization
	 */
	private static final long serialVersionUID = -6536112095603171525L;

	protected PeerLocationM12 location;
	
	public PeerLocationMessage() {
		super();
	}
	
	public PeerLocationMessage(PeerLocationM12 location) {
		this.location = location;
	}
	
	public PeerLocationMessage(long peerId, ILocation location) {
		// Wraps the id and address in a new PeerLocationM12.
		this.location = new PeerLocationM12(peerId, location);
	}
	
	public PeerLocationM12 getLocation() {
		return location;
	}
	
	public void setLocation(PeerLocationM12 location) {
		this.location = location;
	}

	public String toString() {
		// With no location, the text is the class name followed by ":no location".
		return this.location != null ? this.getClass().getName()+":"+location.toString() : this.getClass().getName()+":no location";
	}
}
