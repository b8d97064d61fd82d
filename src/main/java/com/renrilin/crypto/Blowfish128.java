package com.renrilin.crypto;

/**
 * Blowfish with a 128 bit key; longer keys are cut to their first 16 bytes.
 */
public class Blowfish128 extends Blowfish448 {

	public static final int KEYLEN_128_BIT = 128;

	public Blowfish128(byte[] key) {
		super(key, KEYLEN_128_BIT);
	}
}
