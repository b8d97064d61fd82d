package com.renrilin.nio.net;

import java.io.IOException;

/**
 * Data was given to a connection that is closed.
 */
public class DisconnectedException extends IOException {

	private static final long serialVersionUID = 3167707398524719264L;

	public DisconnectedException(String message) {
		super(message);
	}
}
