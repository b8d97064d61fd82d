// Stand-in for net.hotpixel.blowfishj.BlowfishCBC of the blowfishj library, which no registry serves.
// Own code with only the members the project calls; the work goes to the JDK's Blowfish in CBC mode.
package net.hotpixel.blowfishj;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in CBC mode without padding. Each call works on whole 8-byte blocks only and the chaining value carries
 * over from one call to the next until setCBCIV sets it again.
 */
public class BlowfishCBC {

	private static final int BLOCK = 8;

	private final SecretKeySpec key;
	private final byte[] cbciv = new byte[BLOCK];
	private final Cipher encCipher;
	private final Cipher decCipher;
	/** The cipher whose inner chaining value equals cbciv, or null when neither does. */
	private Cipher synced;

	public BlowfishCBC(byte[] key, int ofs, int len, byte[] iv, int ivOfs) {
		this.key = new SecretKeySpec(key, ofs, len, "Blowfish");
		try {
			encCipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
			decCipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		setCBCIV(iv, ivOfs);
		sync(encCipher, Cipher.ENCRYPT_MODE); // fails here on a key Blowfish refuses
	}

	public void setCBCIV(byte[] iv, int ofs) {
		System.arraycopy(iv, ofs, cbciv, 0, BLOCK);
		synced = null;
	}

	/**
	 * Encrypts the whole blocks of the input and returns how many bytes that was (len rounded down to 8).
	 */
	public int encrypt(byte[] inbuf, int inpos, byte[] outbuf, int outpos, int len) {
		final int n = len - (len % BLOCK);
		if (n > 0) {
			sync(encCipher, Cipher.ENCRYPT_MODE);
			run(encCipher, inbuf, inpos, outbuf, outpos, n);
			System.arraycopy(outbuf, outpos + n - BLOCK, cbciv, 0, BLOCK);
		}
		return n;
	}

	/**
	 * Decrypts the whole blocks of the input and returns how many bytes that was (len rounded down to 8).
	 */
	public int decrypt(byte[] inbuf, int inpos, byte[] outbuf, int outpos, int len) {
		final int n = len - (len % BLOCK);
		if (n > 0) {
			final byte[] lastIn = new byte[BLOCK];
			System.arraycopy(inbuf, inpos + n - BLOCK, lastIn, 0, BLOCK); // before the output may overwrite it
			sync(decCipher, Cipher.DECRYPT_MODE);
			run(decCipher, inbuf, inpos, outbuf, outpos, n);
			System.arraycopy(lastIn, 0, cbciv, 0, BLOCK);
		}
		return n;
	}

	private void sync(Cipher cipher, int mode) {
		if (synced != cipher) {
			try {
				cipher.init(mode, key, new IvParameterSpec(cbciv));
			} catch (GeneralSecurityException e) {
				throw new IllegalArgumentException(e);
			}
			synced = cipher;
		}
	}

	private static void run(Cipher cipher, byte[] inbuf, int inpos, byte[] outbuf, int outpos, int n) {
		try {
			cipher.update(inbuf, inpos, n, outbuf, outpos);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
