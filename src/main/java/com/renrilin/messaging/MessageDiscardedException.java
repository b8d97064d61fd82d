package com.renrilin.messaging;

/**
 * A discardable message was dropped because the outbound queue was full. Carries the number of
 * payload bytes that were dropped.
 */
public class MessageDiscardedException extends MessageException {

	private static final long serialVersionUID = -1880313806346420135L;

	private final int length;

	public MessageDiscardedException(int length) {
		super("Message discarded, length=" + length);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
