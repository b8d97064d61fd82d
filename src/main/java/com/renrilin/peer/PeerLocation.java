/*
 * Extends a network address with a peer id, a host flag and a last-activity time, and converts to
 * and from the PeerMessages.PeerLocation protobuf. The base address is nested as a
 * MessagingMessages.Location inside the peer message.
 */
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.MessagingMessages;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

public class PeerLocation extends Location implements Serializable, IProtobufSerializable {
	
	private static final long serialVersionUID = -1L;
	private long peerId;
	private boolean host;
	/**
	 * Defaults to the construction time.
	 */
	private Date lastActivity = new Date();
	
	public PeerLocation() {		
	}
	
	public PeerLocation(long peerId, String address, int port) {
		super(address, port);
		this.peerId = peerId;
	}

	public PeerLocation(long peerId, ILocation loc) {
		this(peerId, loc.getAddress(), loc.getPort());
	}
	
	/**
	 * Copies id, address, port and host flag only; lastActivity becomes the copy's construction
	 * time.
	 */
	public PeerLocation(PeerLocation copy) {
        this(copy.peerId, copy.getAddress(), copy.getPort());
        host = copy.host;
    }
	
	public void setPeerId(long peerId){
		this.peerId = peerId;
	}

	public long getPeerId() {
		return peerId;
	}
	
	public Date getLastActivity(){
		return lastActivity;
	}
	
	public void setLastActivity(Date d){
		lastActivity = d;
	}
	
	public boolean isHost(){
		return host;
	}
	
	public void setHost(boolean b) {
		host = b;
	}
	
	@Override
	public String toString(){
		return new StringBuilder().append("[").append(peerId).append("@").append(getFullAddress()).append(host ? "(host)" : "").append("]").toString();
	}

	/**
	 * Stores last activity as epoch milliseconds and omits it when null.
	 */
	public Message toProtobuf() {
		PeerMessages.PeerLocation.Builder b = PeerMessages.PeerLocation.newBuilder();
		b.setLocation((MessagingMessages.Location) super.toProtobuf());
		b.setPeerId(peerId);
		b.setHost(host);
		if (lastActivity != null) {
			b.setLastActivity(lastActivity.getTime());
		}
		return b.build();
	}

	/**
	 * Rejects null or wrongly typed messages. Last activity is always set from the message, so a
	 * message written with a null time gives the field's default value rather than null.
	 */
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.PeerLocation)) {
			throw new ProtoException("Could not deserialize PeerLocation. The incoming protobuf message is invalid.");
		}

		PeerMessages.PeerLocation peerMessage = (PeerMessages.PeerLocation) message;

		// location
		if (peerMessage.getLocation() != null) {
			super.fromProtobuf(peerMessage.getLocation());
		}

		// peer id
		setPeerId(peerMessage.getPeerId());

		// host
		setHost(peerMessage.getHost());

		// last activity
		setLastActivity(new Date(peerMessage.getLastActivity()));
	}

}
