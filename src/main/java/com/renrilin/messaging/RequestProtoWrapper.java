package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.protos.ProtomoverOptions;

/**
 * The RequestProtoWrapper class allows protobuffer messages that are
 * configured as request messages to be wrapped.<br>
 * Replies are sent back through the session the request belongs to.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {

	public static final short REMOTE_ID = 31709;
	private static final long serialVersionUID = 7951828946108840925L;

	protected RequestProtoWrapper(ProtomoverOptions.ProtoMoverMessageOptions messageOptions) {
		super(messageOptions);
	}

	/**
	 * Replies go out on the session the request arrived on, stamped with this request's id so the
	 * requester can match them. A null or closed session throws MessageException instead of sending.
	 */
	@Override
	public void reply(IResponseMessage message) throws MessageException {
		Session s = getSession();
		if (s == null) {
			throw new MessageException("Session is null");
		}
		if (s.isClosed()) {
			throw new MessageException("Session closed");
		}
		message.setRequestId(getRequestId());
		s.sendMessage(message);


	}

	/**
	 * Every request reports this same constant, unlike the header-based id of the base class.
	 */
	@Override
	public long getRemoteId() {
		return REMOTE_ID;
	}
}
