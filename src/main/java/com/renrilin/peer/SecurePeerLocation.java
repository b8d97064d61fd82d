/*
 * Extends a peer location with an optional X.509 transport public key and a flag saying the key
 * may be requested, and carries both through Java serialization and protobuf. toProtobuf starts
 * from the PeerLocation message built by the superclass and adds the two fields. fromProtobuf has
 * the superclass fill the base fields first and then reads the two fields back. equals, hashCode
 * and toString all take both fields into account.
 */
package com.renrilin.peer;

import com.renrilin.crypto.X509PublicKey;
import com.renrilin.messaging.ILocation;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.PeerMessages;
import com.renrilin.protos.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;

public class SecurePeerLocation extends PeerLocation implements Serializable, IProtobufSerializable {

	private static final long serialVersionUID = 3850622360750398266L;

	private X509PublicKey transportPublicKey;
	private boolean transportPublicKeyRequestable;

	public SecurePeerLocation() {
		super();
	}

	public SecurePeerLocation(long peerId, ILocation location) {
		super(peerId, location);
	}

	public SecurePeerLocation(long peerId, String address, int port) {
		super(peerId, address, port);
	}
	
	public SecurePeerLocation(SecurePeerLocation copy) {
		super(copy);
		// The key reference is shared with the source object, not duplicated.
		this.transportPublicKey = copy.transportPublicKey;
		this.transportPublicKeyRequestable = copy.transportPublicKeyRequestable;
	}

	public X509PublicKey getTransportPublicKey() {
		return transportPublicKey;
	}

	public void setTransportPublicKey(X509PublicKey transportPublicKey) {
		this.transportPublicKey = transportPublicKey;
	}

	public boolean isTransportPublicKeyRequestable() {
		return transportPublicKeyRequestable;
	}

	public void setTransportPublicKeyRequestable(
			boolean transportPublicKeyRequestable) {
		this.transportPublicKeyRequestable = transportPublicKeyRequestable;
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(super.toString());
		// A held key takes precedence in the text; the flag appears only when there is no key and
		// the flag is true, giving e.g. "[<base text>, pbKRequestable=true]".
		if(transportPublicKey!=null) {
			sb.append(", transportPbK=").append(transportPublicKey);
		} else if(transportPublicKeyRequestable) {
			sb.append(", pbKRequestable=true");
		}
		sb.append("]");
		return sb.toString();
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((transportPublicKey == null) ? 0 : transportPublicKey
						.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses. With no key and the flag true the
		// result is 31*(31*1+0)+1231 = 2192. Only these two fields are hashed, so objects that
		// equals accepts always hash alike.
		result = prime * result
				+ (transportPublicKeyRequestable ? 1231 : 1237);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// super.equals runs first, and this exact-class check guarantees the cast below succeeds.
		if (getClass() != obj.getClass())
			return false;
		SecurePeerLocation other = (SecurePeerLocation) obj;
		if (transportPublicKey == null) {
			if (other.transportPublicKey != null)
				return false;
		} else if (!transportPublicKey.equals(other.transportPublicKey))
			return false;
		if (transportPublicKeyRequestable != other.transportPublicKeyRequestable)
			return false;
		return true;
	}


	public Message toProtobuf() {
		PeerMessages.PeerLocation.Builder builder = PeerMessages.PeerLocation.newBuilder((PeerMessages.PeerLocation)super.toProtobuf());

		if (transportPublicKey != null)
			builder.setTransportPublicKey(ByteString.copyFrom(transportPublicKey.array()));

		// The flag is set even when false, so it is always present in the output.
		// IdentifierMessage2 and IdentifierResponseMessage2 test for that presence to rebuild a
		// SecurePeerLocation rather than a plain PeerLocation.
		builder.setTransportPublicKeyRequestable(transportPublicKeyRequestable);

		// Checked only when assertions are enabled.
		assert builder.isInitialized();
		return builder.build();
	}

	public void fromProtobuf(Message message) throws ProtoException {
		if (message == null || !(message instanceof PeerMessages.PeerLocation))
			throw new ProtoException("Could not deserialize "+getClass().getName()+". The incoming protobuf message is invalid.");
		PeerMessages.PeerLocation peerLoc = (PeerMessages.PeerLocation) message;
		super.fromProtobuf(peerLoc);

		// When the message has no key, any key this object already holds is left as it is; the
		// flag, by contrast, is always overwritten.
		if (peerLoc.hasTransportPublicKey())
			this.transportPublicKey = new X509PublicKey(peerLoc.getTransportPublicKey().toByteArray());
		this.transportPublicKeyRequestable = peerLoc.getTransportPublicKeyRequestable();
	}
}
