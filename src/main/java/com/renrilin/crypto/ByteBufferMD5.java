package com.renrilin.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the bytes of one or more ByteBuffers, each read from its position to its limit.
 */
public class ByteBufferMD5 {

	private final MessageDigest digest;

	public ByteBufferMD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** Adds the remaining bytes of the buffer, which is left at its limit. */
	public void update(ByteBuffer buf) {
		digest.update(buf);
	}

	/** Returns the 16 bytes of the MD5 value and starts a new one. */
	public byte[] getValue() {
		return digest.digest();
	}
}
