package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of the remaining bytes of a {@link ReadBuffer}.
 */
public class ReadBufferMD5 {

	private static final int CHUNK = 8192;

	private final MessageDigest digest;

	public ReadBufferMD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** Adds the bytes from the buffer's position to its end; the buffer is left at its end. */
	public void update(ReadBuffer buf) {
		byte[] chunk = new byte[CHUNK];
		while (buf.hasRemaining()) {
			int n = (int) Math.min(CHUNK, buf.remaining());
			buf.get(chunk, 0, n);
			digest.update(chunk, 0, n);
		}
	}

	/** Returns the 16 bytes of the MD5 value and starts a new one. */
	public byte[] getValue() {
		return digest.digest();
	}
}
