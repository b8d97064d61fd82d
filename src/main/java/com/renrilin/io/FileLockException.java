package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when the lock on a file cannot be obtained.
 */
public class FileLockException extends IOException {
	private static final long serialVersionUID = -3209418779853325146L;

	public FileLockException() {
		super();
	}
}
