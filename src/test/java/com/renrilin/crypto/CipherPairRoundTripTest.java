/*
 * Checks the four backup cipher pairs with one fixed 56-byte key. Each pair must report its key
 * size and decrypt what it encrypted. Flipping key byte 20 must leave the 128-bit ciphers' output
 * unchanged but change AES256's. Decrypting AES output under a key that differs in its first byte
 * must throw CryptoException.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CipherPairRoundTripTest {

	/** A 448 bit data key, as the backup ciphers are given. */
	private static final byte[] KEY = new byte[56];
	static {
		for (int i = 0; i < KEY.length; i++) {
			// The int wraps when cast to byte, so for i = 20 the value 261 is stored as 5.
			KEY[i] = (byte) (i * 13 + 1);
		}
	}

	/**
	 * The bytes come from the platform default charset, but the test only compares them with
	 * themselves, so any charset works.
	 */
	private static final byte[] PLAIN = "The quick brown fox jumps over the lazy dog, twice over.".getBytes();

	private static void roundTrip(ICipherPair pair, int bits) throws Exception {
		assertEquals(bits, pair.getKeySizeInBits());
		byte[] enc = pair.encrypt(PLAIN);
		// Only the first PLAIN.length bytes of the ciphertext are compared, so a ciphertext longer
		// than the plaintext can still be checked against it.
		assertFalse(Arrays.equals(PLAIN, Arrays.copyOf(enc, PLAIN.length)));
		assertArrayEquals(PLAIN, pair.decrypt(enc));
	}

	@Test
	public void aesAndBlowfishRoundTripAtBothKeySizes() throws Exception {
		roundTrip(new AES128(KEY), 128);
		roundTrip(new AES256(KEY), 256);
		roundTrip(new Blowfish128(KEY), 128);
		roundTrip(new Blowfish448(KEY), 448);
	}

	@Test
	public void shortCiphersUseOnlyTheFirst16KeyBytes() throws Exception {
		byte[] otherTail = KEY.clone();
		otherTail[20] ^= 1;
		// Equal outputs from two instances also show that these ciphers encrypt deterministically
		// for one key and input.
		assertArrayEquals(new AES128(KEY).encrypt(PLAIN), new AES128(otherTail).encrypt(PLAIN));
		assertArrayEquals(new Blowfish128(KEY).encrypt(PLAIN), new Blowfish128(otherTail).encrypt(PLAIN));
		assertFalse(Arrays.equals(new AES256(KEY).encrypt(PLAIN), new AES256(otherTail).encrypt(PLAIN)));
		// With the same 56-byte key, the two key sizes must give different output, so the longer
		// cipher uses more of the key.
		assertFalse(Arrays.equals(new AES128(KEY).encrypt(PLAIN), new AES256(KEY).encrypt(PLAIN)));
		assertFalse(Arrays.equals(new Blowfish128(KEY).encrypt(PLAIN), new Blowfish448(KEY).encrypt(PLAIN)));
	}

	@Test(expected = CryptoException.class)
	public void decryptingWithAnotherKeyFails() throws Exception {
		byte[] other = KEY.clone();
		other[0] ^= 1;
		new AES128(other).decrypt(new AES128(KEY).encrypt(PLAIN));
	}
}
