package com.renrilin.messaging;

import java.security.SecureRandom;

/**
 * Nonces of one direction of a session. The sending side hands out 4-byte nonces from a counter
 * that starts at a random point; every byte is non-zero (each byte is a digit 1..255). The
 * receiving side accepts a nonce only when it comes later in that sequence than the last one it
 * recorded, so a replayed or reordered message is refused.
 */
public class NonceManager {

	public static final int NONCE_LENGTH = 4;

	private static final int BASE = 255;

	private static final long RANGE = (long) BASE * BASE * BASE * BASE;

	private static final SecureRandom random = new SecureRandom();

	private long next;

	private long last = -1;

	private NonceManager(long start) {
		this.next = start;
	}

	public static NonceManager CreateNonceManager() {
		// start in the lower half so a session has room for billions of messages
		long start = (random.nextLong() & Long.MAX_VALUE) % (RANGE / 2);
		return new NonceManager(start);
	}

	/**
	 * The next nonce to send.
	 */
	public synchronized byte[] next() {
		byte[] nonce = toBytes(next);
		next = (next + 1) % RANGE;
		return nonce;
	}

	/**
	 * True when the nonce is well formed and comes after the last one recorded by setNonce.
	 */
	public synchronized boolean isValid(byte[] nonce) {
		long value = toValue(nonce);
		return value >= 0 && value > last;
	}

	/**
	 * Records a received nonce.
	 */
	public synchronized void setNonce(byte[] nonce) {
		long value = toValue(nonce);
		if (value >= 0) {
			last = value;
		}
	}

	private static byte[] toBytes(long value) {
		byte[] b = new byte[NONCE_LENGTH];
		for (int i = NONCE_LENGTH - 1; i >= 0; i--) {
			b[i] = (byte) (value % BASE + 1);
			value /= BASE;
		}
		return b;
	}

	/**
	 * Position of the nonce in the sequence, or -1 when it is not a nonce this class hands out.
	 */
	private static long toValue(byte[] nonce) {
		if (nonce == null || nonce.length != NONCE_LENGTH) {
			return -1;
		}
		long value = 0;
		for (int i = 0; i < NONCE_LENGTH; i++) {
			int digit = nonce[i] & 0xff;
			if (digit == 0) {
				return -1;
			}
			value = value * BASE + (digit - 1);
		}
		return value;
	}
}
