package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;

/**
 * What a session keeps for a request it sent, under the request id, until the response arrives:
 * the request, who receives the response, and the caller's context.
 */
public class MessageContext {

	private final IRequestMessage request;

	private final Object receiver;

	private final Object context;

	public MessageContext(IRequestMessage request, Object context) {
		this(request, null, context);
	}

	/**
	 * @param receiver an IMessageReceiver, an IMessageReceiverProxyTarget or null
	 */
	public MessageContext(IRequestMessage request, Object receiver, Object context) {
		this.request = request;
		this.receiver = receiver;
		this.context = context;
	}

	public IRequestMessage getRequest() {
		return request;
	}

	public Object getContext() {
		return context;
	}

	/**
	 * The receiver when it is an IMessageReceiver, otherwise null.
	 */
	public IMessageReceiver getMessageReceiver() {
		return receiver instanceof IMessageReceiver ? (IMessageReceiver) receiver : null;
	}

	/**
	 * The receiver when it is an IMessageReceiverProxyTarget, otherwise null.
	 */
	public Object getMessageReceiverProxyTarget() {
		return receiver instanceof IMessageReceiverProxyTarget ? receiver : null;
	}

	public String toString() {
		return "MessageContext[request=" + request + ", receiver=" + receiver + ", context=" + context + "]";
	}
}
