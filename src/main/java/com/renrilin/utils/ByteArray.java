/*
 * Wraps a byte array so it can act as a map key or sort key, with equality, hashing and ordering
 * based on the bytes rather than on the array's identity. Constructors either keep a given array
 * or concatenate several arrays into a new one. The instance methods delegate to static helpers
 * that compare, prefix-test, hex-encode and decode raw arrays. array() hands out the wrapped array
 * itself, so changing its bytes later changes hashCode and equals for any map holding this key.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;

/**
 * This class wraps a byte array and provides equality and compareTo methods such that byte[] as
 * keys in Maps don't behave incorrectly.
 */

public class ByteArray implements Serializable, Comparable<ByteArray> {
	static final long serialVersionUID = -342098482349047984L;
	public static final byte[] EMPTY_ARRAY = new byte[0];
	public static final ByteArray EMPTY = new ByteArray(EMPTY_ARRAY);
	private final byte[] array;

	/**
	 * Keeps the caller's array reference; no copy is made here.
	 */
	public ByteArray(final byte[] array) {
		this.array = array;
	}

	/**
	 * Encodes as UTF-8; if that encoding were reported unsupported, the stack trace is printed and
	 * the array stays null.
	 */
	public ByteArray(final String s) {
		byte[] tmp = null;
		try {
			tmp = s.getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		this.array = tmp;
	}

	/**
	 * Sums the lengths first so one array of exact size is allocated, then copies each part in
	 * order; {1,2} and {3} give {1,2,3}.
	 */
	public ByteArray(final byte[]... otherArrays) {
		int total = 0;
		for (final byte[] other : otherArrays) {
			total += other.length;
		}
		this.array = new byte[total];
		int destPos = 0;
		for (final byte[] other : otherArrays) {
			System.arraycopy(other, 0, this.array, destPos, other.length);
			destPos += other.length;
		}
	}

	public ByteArray(final ByteArray... otherArrays) {
		int total = 0;
		for (final ByteArray other : otherArrays) {
			total += other.array.length;
		}
		this.array = new byte[total];
		int destPos = 0;
		for (final ByteArray other : otherArrays) {
			final byte[] oba = other.array;
			System.arraycopy(oba, 0, this.array, destPos, oba.length);
			destPos += oba.length;
		}
	}

	public ByteArray(final ByteArray b1, final ByteArray b2) {
		final int b1l = b1.array.length;
		final int b2l = b2.array.length;
		this.array = new byte[b1l + b2l];
		System.arraycopy(b1.array, 0, this.array, 0, b1l);
		System.arraycopy(b2.array, 0, this.array, b1l, b2l);
	}

	public byte[] array() {
		return this.array;
	}

	public int length() {
		return this.array.length;
	}

	@Override
	public int hashCode() {
		// Walks the bytes from last to first, multiplying by 31 and adding the signed byte each
		// step; for {1,2}: h=1, then 1*31+2=33, then 33*31+1=1024.
		int h = 1;
		for (int i = this.array.length - 1; i >= 0; i--) {
			h = (h * 31) + this.array[i];
		}
		return h;
	}

	@Override
	public boolean equals(final Object obj) {
		// A null or a non-ByteArray argument gives false.
		return (obj != null && obj instanceof ByteArray ? this.equals((ByteArray) obj) : false);
	}

	public boolean equals(final ByteArray ba) {
		return ByteArray.equals(this.array, ba.array);
	}

	public boolean equals(final byte[] bytes) {
		return ByteArray.equals(this.array, bytes);
	}

	@Override
	public int compareTo(final ByteArray other) {
		return ByteArray.compare(this.array, other.array);
	}

	public boolean startsWith(final ByteArray other) {
		return ByteArray.startsWith(this.array, other.array);
	}

	/**
	 * Returns a copy of a sub array
	 */
	public byte[] subArray(final int pos, final int len) {
		// Only len is tested against the whole length; the copy itself starts at pos.
		if (this.array.length < len) throw new BufferUnderflowException();
		final byte[] newArray = new byte[len];
		System.arraycopy(this.array, pos, newArray, 0, len);
		return newArray;
	}

	public MD5Value getChecksum() {
		final byte[] bytes = MD5.generateChecksum(this.array());
		final MD5Value md5 = MD5Value.newMD5Value(bytes);
		return md5;
	}

	@Override
	public String toString() {
		return this.asHex();
	}

	public String asHex() {
		return ByteArray.asHex(this.array);
	}

	public static final ByteArray wrap(final byte[] array) {
		return new ByteArray(array);
	}

	public static final String toString(final byte[] array) {
		return ByteArray.asHex(array);
	}

	public static final String print(final byte[] array) {
		final StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < array.length; i++) {
			buf.append(array[i]);
			if (i < array.length - 1) {
				buf.append(", ");
			}
		}
		buf.append("]");

		return buf.toString();
	}

	public static final byte[] toBytes(final ByteArray ba) {
		return ba != null ? ba.array() : null;
	}

	public static boolean equals(final byte[] a, final byte[] b) {
		// Two null arrays count as unequal here, while the ByteArray overload below treats two
		// nulls as equal.
		boolean same = (a != null && b != null && a.length == b.length);
		if (same) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] != b[i]) return false;
			}
		}
		return same;
	}

	public static boolean equals(final ByteArray a, final ByteArray b) {
		return (a == null && b == null) || (a != null && b != null && ByteArray.equals(a.array, b.array));
	}

	public static boolean equalsToLength(final byte[] a, final byte[] b, final int length) {
		// Both arrays must hold at least length bytes, otherwise the result is false even if their
		// shorter contents match.
		boolean same = (a != null && b != null && a.length >= length && b.length >= length);
		if (same) {
			for (int i = 0; i < length; i++) {
				if (a[i] != b[i]) return false;
			}
		}
		return same;
	}

	public static int compare(final byte[] a, final byte[] b) {
		// Orders by length first, so a shorter array always sorts before a longer one; equal
		// lengths compare signed bytes, so {-1} sorts before {1} because -1-1 = -2.
		int val = a.length - b.length;
		if (val == 0) {
			for (int i = 0; i < a.length; i++) {
				val = a[i] - b[i];
				if (val != 0) return val;
			}
		}
		return val;
	}

	/**
	 * Returns true if the first array starts with the second.
	 */
	public static boolean startsWith(final byte[] a, final byte[] b) {
		if (a.length >= b.length) {
			for (int i = 0; i < b.length; i++) {
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public static String asHex(final byte[] array) {
		String s;
		if (array == null) s = null;
		else {
			final StringBuffer buf = new StringBuffer(array.length * 2);
			for (int i = 0; i < array.length; i++) {
				// Masking with 0xFF reads the byte as unsigned; values below 16 get a leading zero
				// so each byte yields two hex digits, e.g. -1 gives "ff" and 10 gives "0a".
				if ((array[i] & 0x00FF) < 0x0010) buf.append("0");
				buf.append(Long.toString(array[i] & 0x00FF, 16));
			}
			s = buf.toString();
		}
		return s;
	}

	public static byte[] fromHex(final String hex) {
		if (hex.length() % 2 != 0) throw new IllegalArgumentException("Hex string must be divisible by 2! - hex=" + hex);
		final int numBytes = hex.length() / 2;
		final byte[] bytes = new byte[numBytes];
		for (int i = 0; i < numBytes; i++) {
			final int start = i * 2;
			// Each two-character pair is parsed as base 16 and its low 8 bits stored, so "ff"
			// becomes the byte -1.
			final long l = Long.parseLong(hex.substring(start, start + 2), 16);
			bytes[i] = (byte) (0x00FF & l);
		}

		return bytes;
	}

	public static void compact(final byte[] buf, final int offset, final int len) {
		// Moves len bytes starting at offset to the front of the same buffer; System.arraycopy
		// copies overlapping ranges correctly.
		System.arraycopy(buf, offset, buf, 0, len);
	}

}
