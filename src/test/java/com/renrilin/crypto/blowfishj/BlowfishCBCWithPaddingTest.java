/*
 * Compares BlowfishCBCWithPadding with the JCE's Blowfish/CBC/PKCS5Padding under the same 56-byte
 * key and IV, at input lengths 0, 5, 8 and 37, and checks that decryption gives back each input.
 * Inputs and outputs are placed at nonzero offsets so that the offset arguments are exercised. A
 * second test decrypts a last block whose final byte is zero and expects InvalidPaddingException.
 */
package com.renrilin.crypto.blowfishj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class BlowfishCBCWithPaddingTest {

	/**
	 * 56 ASCII bytes make a 448-bit key, the largest Blowfish allows.
	 */
	private static final byte[] KEY = "0123456789abcdef0123456789abcdef0123456789abcdef01234567".getBytes();
	/**
	 * Eight bytes, one Blowfish block.
	 */
	private static final byte[] IV = { 12, 34, 56, 78, 90, 87, 65, 43 };

	private static byte[] bytes(int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = (byte) (i * 7 + 3);
		}
		return b;
	}

	/** Standard Blowfish CBC with PKCS#5 padding, the format the padded cipher must produce. */
	private static byte[] reference(byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"), new IvParameterSpec(IV));
		return c.doFinal(plain);
	}

	@Test
	public void encryptsAsStandardCbcAndDecryptsBackAtEveryLength() throws Exception {
		BlowfishCBCWithPadding cipher = new BlowfishCBCWithPadding(KEY, IV);
		// 0, a part block, a whole block (gets a full pad block), several blocks with a tail
		for (int len : new int[] { 0, 5, 8, 37 }) {
			byte[] plain = bytes(len);
			// The plaintext starts at offset 3 in a larger array, so encryptFinal must honour its
			// input offset.
			byte[] in = new byte[len + 3];
			System.arraycopy(plain, 0, in, 3, len);
			// PKCS#5 rounds up to the next multiple of 8 and adds a whole pad block on a boundary:
			// 0 gives 8, 5 gives 8, 8 gives 16 and 37 gives 40. Two spare bytes make room for
			// output offset 2.
			byte[] enc = new byte[cipher.getEncryptOutputSize(len) + 2];

			int encLen = cipher.encryptFinal(in, 3, enc, 2, len);
			assertEquals(cipher.getEncryptOutputSize(len), encLen);
			byte[] encOnly = new byte[encLen];
			System.arraycopy(enc, 2, encOnly, 0, encLen);
			assertArrayEquals("len " + len, reference(plain), encOnly);

			byte[] dec = new byte[encLen + 1];
			// decryptFinal returns the length left after the padding is removed, which must equal
			// the original len.
			int decLen = cipher.decryptFinal(enc, 2, dec, 1, encLen);
			assertEquals(len, decLen);
			byte[] decOnly = new byte[decLen];
			System.arraycopy(dec, 1, decOnly, 0, decLen);
			assertArrayEquals("len " + len, plain, decOnly);
		}
	}

	@Test(expected = BlowfishCBCWithPadding.InvalidPaddingException.class)
	public void refusesAFinalBlockWhosePadByteIsZero() throws Exception {
		Cipher c = Cipher.getInstance("Blowfish/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "Blowfish"), new IvParameterSpec(IV));
		// Sixteen zero bytes encrypted without padding decrypt to a last byte of 0, which PKCS#5
		// never writes because its pad values run from 1 to 8.
		byte[] enc = c.doFinal(new byte[16]);
		new BlowfishCBCWithPadding(KEY, IV).decryptFinal(enc, 0, new byte[16], 0, 16);
	}
}
