package com.renrilin.crypto;

/**
 * The AES algorithm with a 128 bit key and the fixed Initialization Vector of {@link AES256}.
 */
public class AES128 extends AES256 {

	public static final int KEYLEN_128_BIT = 128;

	public AES128(byte[] key) {
		super(key, KEYLEN_128_BIT);
	}
}
