package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Legacy key-exchange message. The receiver answers it, like the legacy ready message, with the
 * protobuf serialization scheme.
 */
public class DHPublicKeyMessage extends Message {

	private static final long serialVersionUID = 2746043317612150357L;

	public DHPublicKeyMessage() {
		super();
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
}
