package com.renrilin.backup;

import com.renrilin.crypto.AES256;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Base64;
import com.twmacinta.util.MD5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A data key locked with a private password: the key and its MD5 checksum, AES-256 encrypted with
 * the password brought to key length by DataKey.extendOrTrim. The text form is Base64.
 */
public class SecureDataKey {

	private static final Logger log = Logger.getLogger(SecureDataKey.class.getName());

	private final byte[] secureKey;

	public SecureDataKey(byte[] secureKey) {
		this.secureKey = secureKey;
	}

	/**
	 * Locks the data key with the password.
	 */
	public SecureDataKey(DataKey dataKey, String password) throws CryptoException {
		byte[] key = dataKey.array();
		byte[] plain = new byte[key.length + MD5Value.LENGTH];
		System.arraycopy(key, 0, plain, 0, key.length);
		System.arraycopy(MD5.generateChecksum(key), 0, plain, key.length, MD5Value.LENGTH);
		this.secureKey = getCipher(password).encrypt(plain);
	}

	public static SecureDataKey fromProperty(String property) {
		return new SecureDataKey(new Base64().decode(property));
	}

	public String toProperty() {
		return new Base64().encodeWithoutNewlines(secureKey);
	}

	public DataKey getDataKey(String password) {
		return getDataKey(password, true);
	}

	/**
	 * Unlocks the data key; a password that does not unlock it gives null (logged when warn is
	 * true).
	 */
	public DataKey getDataKey(String password, boolean warn) {
		if (password != null) {
			try {
				byte[] plain = getCipher(password).decrypt(secureKey);
				if (plain.length > MD5Value.LENGTH) {
					byte[] key = Arrays.copyOf(plain, plain.length - MD5Value.LENGTH);
					byte[] checksum = Arrays.copyOfRange(plain, key.length, plain.length);
					if (Arrays.equals(checksum, MD5.generateChecksum(key))) {
						return new DataKey(key);
					}
				}
			} catch (CryptoException e) {
				// a wrong password usually breaks the padding
			}
		}
		if (warn) {
			log.warn("Password does not unlock the secure data key");
		}
		return null;
	}

	private static AES256 getCipher(String password) {
		return new AES256(DataKey.extendOrTrim(password.getBytes(StandardCharsets.UTF_8), true));
	}

	public int length() {
		return secureKey.length;
	}

	public byte[] array() {
		return secureKey;
	}
}
