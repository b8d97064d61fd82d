package com.renrilin.io;

import java.io.IOException;

/**
 * Unchecked: reading into a buffer failed with an I/O error.
 */
public class ReadBufferException extends RuntimeException {
	private static final long serialVersionUID = 2791542206359960473L;

	public ReadBufferException(String message, IOException cause) {
		super(message, cause);
	}
}
