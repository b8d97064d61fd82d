package com.renrilin.peer.message;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Carries only a counter, so the raw byte form is exactly eight bytes.
 */
public final class KeepAliveMessage extends PeerMessage implements IDiscardableMessage, IProtobufSerializable {

	/**
	 *  Unique Identifier for Serialization
	 */
	private static final long serialVersionUID = 4342302263113621836L;
	
	private long counter = 0;
	
	public KeepAliveMessage(){
		super();
	}

	/**
	 * @return the counter of the keepAlive
	 */
	public long getCounter() {
		return counter;
	}

	/**
	 * @param counter the counter of the keepAlive
	 */
	public void setCounter(long counter) {
		this.counter = counter;
	}


	/**
	 * Reads the counter as a single long.
	 */
	public void fromBytes(byte[] bytes) {
		// Fewer than eight bytes raise EOFException inside readLong, and the counter is left as it
		// was. Extra bytes beyond eight are ignored.
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bis);
		try{
			counter = dis.readLong();
		}catch(IOException ioe){
			// Do nothing... the counter is left unchanged
		}
	}


	/**
	 * Writes the counter as a single long.
	 */
	public byte[] toBytes() {
		// Big-endian eight bytes. For example, counter 258 becomes 00 00 00 00 00 00 01 02.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		byte[] bs = null;
		try{
			dos.writeLong(getCounter());
			dos.flush();
			bs = bos.toByteArray();
		}catch(IOException ioe){
			// we should never get here because it is a ByteArrayOutputStream
		}
		return bs;
	}
	
	/**
	 * Returns the unique identifier of this message
	 */
	public long getRemoteId(){
		return serialVersionUID;
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#toProtobuf()
	 */
	@Override
	public Message toProtobuf() {
		PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
		builder.setCounter(getCounter());		
		assert builder.isInitialized();
		return builder.build();
	}

	/* (non-Javadoc)
	 * @see com.renrilin.protos.IProtobufSerializable#fromProtobuf(com.google.protobuf.Message)
	 */
	@Override
	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.KeepAliveMessage))
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		PeerMessages.KeepAliveMessage keepAliveMessage = (PeerMessages.KeepAliveMessage) message;
		// A message without a counter keeps the current one.
		if(keepAliveMessage.hasCounter()){
			this.setCounter(keepAliveMessage.getCounter());
		}
	}
}
