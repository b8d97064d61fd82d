package com.renrilin.crypto;

/**
 * Thrown when data cannot be encrypted or decrypted, or a key or password does not fit.
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = -1468727186331930337L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
