// Stand-in for com.twmacinta.util.MD5 as this project calls it (init/update/getValue/generateChecksum, which the
// served fast-md5 jar lacks). Own code with only the members the project calls; the work goes to the JDK's MD5.
package com.twmacinta.util;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A running MD5 digest. getValue() returns the digest of everything fed since construction or the last init()
 * and leaves the state as it is; init() starts over.
 */
public class MD5 {

	private MessageDigest digest;

	public MD5() {
		init();
	}

	public void init() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] buffer) {
		digest.update(buffer);
	}

	public void update(byte[] buffer, int offset, int length) {
		digest.update(buffer, offset, length);
	}

	public void update(byte b) {
		digest.update(b);
	}

	/** Feeds the 4 bytes of i, most significant first. */
	public void update(int i) {
		digest.update((byte) (i >>> 24));
		digest.update((byte) (i >>> 16));
		digest.update((byte) (i >>> 8));
		digest.update((byte) i);
	}

	/** Feeds the UTF-8 bytes of s. */
	public void update(String s) {
		digest.update(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Feeds the bytes from position to limit; the buffer's position is left where it was. */
	public void update(ByteBuffer buffer) {
		digest.update(buffer.duplicate());
	}

	public void update(MD5Value value) {
		digest.update(value.array());
	}

	public byte[] getValue() {
		try {
			return ((MessageDigest) digest.clone()).digest();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] generateChecksum(byte[] data) {
		MD5 md5 = new MD5();
		md5.update(data);
		return md5.getValue();
	}

	public static byte[] generateChecksum(ByteBuffer data) {
		MD5 md5 = new MD5();
		md5.update(data);
		return md5.getValue();
	}

	public static byte[] generateChecksum(String data) {
		MD5 md5 = new MD5();
		md5.update(data);
		return md5.getValue();
	}

	public static boolean hashesEqual(byte[] hash1, byte[] hash2) {
		return MessageDigest.isEqual(hash1, hash2);
	}

	/**
	 * This stand-in has no native code, so there is never a native library to load: returns false.
	 */
	public static boolean initNativeLibrary(boolean disallowLibLoading) {
		return false;
	}
}
