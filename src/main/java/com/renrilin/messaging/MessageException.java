package com.renrilin.messaging;

/**
 * A message could not be built, sent or handled.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = -2916203127458340563L;

	public MessageException() {
		super();
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Exception cause) {
		super(message, cause);
	}
}
