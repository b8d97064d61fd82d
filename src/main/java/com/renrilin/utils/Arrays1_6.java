package com.renrilin.utils;

/**
 * Array helpers of Java 6 kept for callers written against Java 5.
 */
public class Arrays1_6 {

	/** The first newLength bytes of original, padded with zeros when original is shorter. */
	public static byte[] copyOf(byte[] original, int newLength) {
		byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}
}
