/*
 * Deprecated identifier response built on the legacy M12 location types. It holds the peer
 * location, the address the reflector sees and a duplicate flag, and it has no protobuf form.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.legacy.LocationM12;
import com.renrilin.peer.message.legacy.PeerLocationM12;

@Deprecated
public class IdentifierResponseMessage extends PeerLocationMessage implements ISecureMessage, IIdentifierMessage {

	/**
	 *  Unique Identifier for Serialization
	 */
	private static final long serialVersionUID = -4062795405846676824L;
	
	/**
	 * Starts false; toString puts it in front, e.g. "true:" followed by the class name and
	 * location.
	 */
	private boolean isDuplicate = false;

	private LocationM12 reflectorAddress;
	
	public IdentifierResponseMessage() {
		super();
	}
	
	public IdentifierResponseMessage(PeerLocationM12 location, LocationM12 reflectorAddress) {
		super(location);
		this.reflectorAddress = reflectorAddress;
	}
	
	public LocationM12 getReflectorAddress() {
		return reflectorAddress;
	}
	
	public void setReflectorAddress(LocationM12 tunnelAddress) {
		this.reflectorAddress = tunnelAddress;
	}
	
	public boolean isDuplicate() {
		return isDuplicate;
	}

	public void setDuplicate(boolean isDuplicate) {
		this.isDuplicate = isDuplicate;
	}
	
	/**
	 * Returns the unique identifier of this message
	 */
	public long getRemoteId(){
		// Every instance reports the same id, the class's serialization constant.
		return serialVersionUID;
	}
	
	public String toString() {
		return isDuplicate + ":" + super.toString();
	}
}
