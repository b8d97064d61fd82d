/*
 * Protobuf-serializable identifier message that carries the sender's peer location, the address a
 * reflector sees for it, and an optional target peer location. toProtobuf writes only the fields
 * that are non-null. fromProtobuf reads back only the fields present, choosing a
 * SecurePeerLocation or a plain PeerLocation for each location from the fields on the wire.
 * getRemoteId reports the class's serialization constant as the message id.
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

public class IdentifierMessage2 extends PeerLocationMessage2 implements IIdentifierMessage, ISecureMessage, IProtobufSerializable {
	
	/**
	 *  Unique Identifier for Serialization
	 */
	private static final long serialVersionUID = 5188509037564277290L;
	
	/**
	 * Public address and port of the peer as seen by the reflector; it may stay null, in which
	 * case it is not serialized.
	 */
	private Location reflectorAddress;
	private PeerLocation targetLocation;
	
	public IdentifierMessage2() {
		super();
	}
	
	public IdentifierMessage2(PeerLocation location, Location reflectorAddress) {
		super(location);
		this.reflectorAddress = reflectorAddress;
	}

	public IdentifierMessage2(PeerLocation location, Location reflectorAddress, PeerLocation targetLocation) {
		// Chains to the two-argument constructor so the location and reflector address are set the
		// same way.
		this(location, reflectorAddress);
		this.targetLocation = targetLocation;
	}

	/**
	 * Returns the public address and port of the peer, that is the IP and port
	 * as known by the reflector
	 */
	public Location getReflectorAddress() {
		return reflectorAddress;
	}
	
	public void setReflectorAddress(Location tunnelAddress) {
		this.reflectorAddress = tunnelAddress;
	}
	
	public PeerLocation getTargetLocation() {
		return targetLocation;
	}
	
	public void setTargetLocation(PeerLocation target) {
		this.targetLocation = target;
	}
	
	/**
	 * Returns the unique identifier of this message
	 */
	public long getRemoteId(){
		// Every instance of this class reports the same id.
		return serialVersionUID;
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		PeerMessages.IdentifierMessage2.Builder b = PeerMessages.IdentifierMessage2.newBuilder();
		// location is the protected field inherited from PeerLocationMessage2; a
		// SecurePeerLocation here yields a PeerLocation proto that also carries its key fields.
		if(location!=null){
			b.setLocation((PeerMessages.PeerLocation)location.toProtobuf());
		}
		if(targetLocation!=null){
			b.setTargetLocation((PeerMessages.PeerLocation)targetLocation.toProtobuf());
		}
		if(reflectorAddress!=null){
			b.setReflectorAddress((MessagingMessages.Location)(reflectorAddress.toProtobuf()));
		}
		return b.build();
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.IdentifierMessage2))
			throw new ProtoException("Could not deserialize IdentifierMessage2. The incoming protobuf message is invalid.");
		PeerMessages.IdentifierMessage2 identifierMessage =  (PeerMessages.IdentifierMessage2)message;
		
		if(identifierMessage.hasLocation()){
			PeerMessages.PeerLocation locProto = identifierMessage.getLocation();
			PeerLocation peerLocation = null;
			// Either key field marks a SecurePeerLocation. SecurePeerLocation.toProtobuf always
			// sets the requestable flag, so a secure location comes back secure even with no key.
			// A plain PeerLocation carries neither field and comes back plain.
			if(locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()){
				// a SecurePeerLocation
				peerLocation = new SecurePeerLocation();
			}else{
				peerLocation = new PeerLocation();
			}
			peerLocation.fromProtobuf(locProto);
			setLocation(peerLocation);
		}
		if(identifierMessage.hasTargetLocation()){
			PeerMessages.PeerLocation locProto = identifierMessage.getTargetLocation();
			PeerLocation peerLocation = null;
			// Same type choice as for the sender location above.
			if(locProto.hasTransportPublicKey() || locProto.hasTransportPublicKeyRequestable()){
				// a SecurePeerLocation
				peerLocation = new SecurePeerLocation();
			}else{
				peerLocation = new PeerLocation();
			}
			peerLocation.fromProtobuf(locProto);
			setTargetLocation(peerLocation);
		}
		// Fields missing from the message are not cleared, so deserializing into a reused object
		// keeps the earlier values for them.
		if(identifierMessage.hasReflectorAddress()){
			Location reflectorLoc = new Location();
			reflectorLoc.fromProtobuf(identifierMessage.getReflectorAddress());
			setReflectorAddress(reflectorLoc);
		}
	}
}
