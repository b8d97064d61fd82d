package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Legacy opening of the handshake, sent by the accepting side. Its type id is the legacy ready id
 * the connection reads with the 6-byte header. The receiver answers with the protobuf
 * serialization scheme and the handshake goes on with protobuf messages.
 */
public class SecurityProviderReadyMessage extends Message {

	private static final long serialVersionUID = -18782L;

	public SecurityProviderReadyMessage() {
		super();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
