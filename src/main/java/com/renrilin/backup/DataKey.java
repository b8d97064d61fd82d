package com.renrilin.backup;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;

/**
 * The 448 bit (56 byte) key the backup ciphers are built from. Its text form is Base64.
 */
public class DataKey extends ByteArray {

	private static final long serialVersionUID = 1L;

	public static final int LENGTH = 448 / 8;

	/**
	 * Parses the Base64 text form; text that is not Base64 throws DebugRuntimeException.
	 */
	public DataKey(String encoded) {
		this(decode(encoded));
	}

	/**
	 * The length is not checked here: BackupCiphers checks it where 448 bits are needed.
	 */
	public DataKey(byte[] key) {
		super(key);
	}

	/**
	 * True for the Base64 text of a 448 bit key.
	 */
	public static boolean isValid(String encoded) {
		try {
			return decode(encoded).length == LENGTH;
		} catch (DebugRuntimeException e) {
			return false;
		}
	}

	/**
	 * Brings bytes to the key length: longer input is cut, shorter input is filled by repeating it
	 * when repeat is true, else with zeros.
	 */
	public static byte[] extendOrTrim(byte[] bytes, boolean repeat) {
		byte[] result = new byte[LENGTH];
		if (bytes.length == 0) {
			return result;
		}
		for (int i = 0; i < LENGTH; i++) {
			if (i < bytes.length) {
				result[i] = bytes[i];
			} else if (repeat) {
				result[i] = bytes[i % bytes.length];
			}
		}
		return result;
	}

	private static byte[] decode(String encoded) {
		if (encoded == null || !Base64.isValid(encoded.trim())) {
			throw new DebugRuntimeException("Invalid data key string");
		}
		byte[] bytes = new Base64().decode(encoded.trim());
		if (bytes == null || bytes.length == 0) {
			throw new DebugRuntimeException("Invalid data key string");
		}
		return bytes;
	}

	public String encode() {
		return new Base64().encodeWithoutNewlines(array());
	}

	@Override
	public String toString() {
		return "DataKey[checksum=" + getChecksum() + "]";
	}
}
