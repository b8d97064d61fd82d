package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O error on an open data file, with the data file named in the message.
 */
public class DataFileIOException extends IOException {
	private static final long serialVersionUID = -8042390932315527385L;

	public DataFileIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
