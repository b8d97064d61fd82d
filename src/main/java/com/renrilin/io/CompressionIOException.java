package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when data cannot be compressed or uncompressed.
 */
public class CompressionIOException extends IOException {
	private static final long serialVersionUID = -2166318806338466170L;

	public CompressionIOException(String message, Exception cause) {
		super(message, cause);
	}
}
