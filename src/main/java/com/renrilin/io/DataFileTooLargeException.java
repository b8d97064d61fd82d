package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a data file cannot grow any further.
 */
public class DataFileTooLargeException extends DataFileIOException {
	private static final long serialVersionUID = 1956010460384530371L;

	public DataFileTooLargeException(String message, IOException cause) {
		super(message, cause);
	}
}
