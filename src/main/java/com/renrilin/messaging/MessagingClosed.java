package com.renrilin.messaging;

/**
 * The session or connection a message was given to is closed.
 */
public class MessagingClosed extends MessageException {

	private static final long serialVersionUID = 4466125513718001952L;

	public MessagingClosed() {
		super("Messaging closed");
	}
}
