package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a data file is used while it is closed.
 */
public class DataFileClosedException extends IOException {
	private static final long serialVersionUID = 6416153005389519402L;

	public DataFileClosedException(String message) {
		super(message);
	}
}
