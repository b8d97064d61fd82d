/*
 * Answers an identifier message with the responder's peer location, the address the reflector saw,
 * and a flag marking the identification as a duplicate; it converts to and from its protobuf
 * message. toProtobuf writes the location and address only when they are non-null, but always
 * writes the flag. fromProtobuf rebuilds the location as a SecurePeerLocation or a PeerLocation
 * depending on which key fields are present, and overwrites only what the message carries.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.SecurePeerLocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

public class IdentifierResponseMessage2 extends PeerLocationMessage2 implements ISecureMessage, IIdentifierMessage, IProtobufSerializable {

	/**
	 *  Unique Identifier for Serialization
	 */
	private static final long serialVersionUID = -4062795405846676825L;
	
	/**
	 * Stays false when never set, and when an incoming message lacks the field.
	 */
	private boolean isDuplicate = false;

	private Location reflectorAddress;
	
	public IdentifierResponseMessage2() {
		super();
	}
	
	public IdentifierResponseMessage2(PeerLocation location, Location reflectorAddress) {
		super(location);
		this.reflectorAddress = reflectorAddress;
	}
	
	public Location getReflectorAddress() {
		return reflectorAddress;
	}
	
	public void setReflectorAddress(Location tunnelAddress) {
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
		// Same id for every instance: the class's serialization constant.
		return serialVersionUID;
	}
	
	public String toString() {
		// Gives e.g. "false:" followed by the base class text of class name and location.
		return isDuplicate + ":" + super.toString();
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		PeerMessages.IdentifierResponseMessage2.Builder b = PeerMessages.IdentifierResponseMessage2.newBuilder();
		if(location!=null){
			b.setLocation((PeerMessages.PeerLocation)location.toProtobuf());
		}
		if(reflectorAddress!=null){
			b.setReflectorAddress((MessagingMessages.Location)(reflectorAddress.toProtobuf()));
		}
		// Always written, so every message built here carries isDuplicate.
		b.setIsDuplicate(isDuplicate);
		return b.build();
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.IdentifierResponseMessage2))
			throw new ProtoException("Could not deserialize IdentifierResponseMessage2. The incoming protobuf message is invalid.");
		PeerMessages.IdentifierResponseMessage2 identifierMessage =  (PeerMessages.IdentifierResponseMessage2)message;
		
		if(identifierMessage.hasLocation()){
			PeerMessages.PeerLocation locProto = identifierMessage.getLocation();
			PeerLocation peerLocation = null;
			// Same rule as IdentifierMessage2: a key or a requestable flag on the wire means
			// SecurePeerLocation.
			if(locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()){
				// a SecurePeerLocation
				peerLocation = new SecurePeerLocation();
			}else{
				peerLocation = new PeerLocation();
			}
			peerLocation.fromProtobuf(locProto);
			setLocation(peerLocation);
		}
		if(identifierMessage.hasReflectorAddress()){
			Location loc = new Location();
			loc.fromProtobuf(identifierMessage.getReflectorAddress());
			setReflectorAddress(loc);
		}
		// Without this presence check, a missing field would read as false and overwrite a value
		// already set on this object.
		if(identifierMessage.hasIsDuplicate()){
			this.isDuplicate = identifierMessage.getIsDuplicate();
		}
	}
}
