/*
 * Pads and encrypts, or decrypts and unpads, one whole message with Blowfish CBC under a fixed key
 * and starting IV. Each final call runs the shared cipher and then resets its chaining IV, so
 * every message starts from the same IV.
 */
package com.renrilin.crypto.blowfishj;

import com.renrilin.crypto.CryptoException;

import net.hotpixel.blowfishj.BlowfishCBC;

/**
 * Blowfish CBC that pads the input bytes to the next multiple of 8.
 * THis implementation correctly handles all multiples of 8 with padding, including data of zero-length.
 * Note: not thread-safe at this time.
 *
 */

public final class BlowfishCBCWithPadding {

	private final byte[] initIV;
	private final BlowfishCBC blowfish;

	public BlowfishCBCWithPadding(byte[] key, byte[] initIV) {
		this.initIV = initIV;
		blowfish = new BlowfishCBC(key, 0, key.length, initIV, 0);
	}

	private final void resetCBCIV() {
		blowfish.setCBCIV(initIV, 0);
	}

	/**
	 * The wrapped call's return is treated as the count of whole-block bytes encrypted. The
	 * leftover bytes plus padding form one more block. For example, len 13 encrypts 8, leaves 5
	 * and adds three bytes of value 3, while len 16 adds a full block of eights.
	 */
	public final int encryptFinal(byte[] inbuf, int inpos, byte[] outbuf, int outpos, int len) {
		try {
			int numEnc = blowfish.encrypt(inbuf, inpos, outbuf, outpos, len);
			final int numExtra = len-numEnc;
			final byte numToAdd = (byte) (8-numExtra);
			final byte finalBlock[] = new byte[8];
			if (numExtra > 0) {
				System.arraycopy(inbuf, len - numExtra+inpos, finalBlock, 0, numExtra);
			}
			for (int i=0; i < numToAdd; ++i) {
				finalBlock[numExtra+i] = numToAdd;
			}
			int finalEnc = blowfish.encrypt(finalBlock, 0, outbuf, outpos+numEnc, 8);
			numEnc += finalEnc;
			return numEnc;
		}
		finally {
			resetCBCIV();
		}
	}

	public final int decryptFinal(byte[] inbuf, int inpos, byte[] outbuf, int outpos, int len) throws InvalidPaddingException {
		try {
			blowfish.decrypt(inbuf, inpos, outbuf, outpos, len);
			// The last decrypted byte gives the pad length; only its 1..8 range is checked before
			// the unpadded length is returned.
			final int paddingLen = outbuf[len - 1+outpos] & 0xFF;
			if (paddingLen < 1 || paddingLen > 8) {
				throw new InvalidPaddingException("Invalid paddingLen="+paddingLen);
			}
			return  len - paddingLen;
		}
		finally {
			resetCBCIV();
		}
	}

	/**
	 * Always adds 1..8 bytes: 13 gives 16, 16 gives 24, 0 gives 8.
	 */
	public final int getEncryptOutputSize(int inputLen) {
		final int remainder = inputLen % 8;
		final int numToAdd = 8 - remainder;
		return inputLen + numToAdd;
	}

	public final int getDecryptOutputSize(int inputLen) {
		return inputLen;
	}

	public static class InvalidPaddingException extends CryptoException {
		private static final long serialVersionUID = -2280011563654592676L;
		public InvalidPaddingException(String message) {
			super(message);
		}
	}

}
