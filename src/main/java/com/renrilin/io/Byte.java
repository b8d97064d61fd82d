/*
 * Gathers byte-level helpers: binary and decimal unit sizes, a one-byte boolean encoding, a
 * compression-ratio helper, and a three-byte little-endian integer format whose encoder and
 * decoder must stay mirror images of each other; main round-trips sample values through that
 * format.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.MathUtils;

import java.nio.ByteBuffer;

/**
 * Convenience classes for byte-related utilities.
 */
public class Byte {
	
	private static final Logger log = Logger.getLogger(Byte.class.getName());

	public enum Type {
		Binary, Decimal
	}

	public static final byte FALSE = (byte) 0;
	public static final byte TRUE = (byte) 1;

	public static final int REDUCED_INT_SIZE = 3;
	/**
	 * Largest value three unsigned bytes can hold; toReducedInt rejects anything above it or below
	 * zero.
	 */
	private static final int MAX_REDUCED_INT = 16777215;			// 2^24 - 1 = (2^8)^3 - 1


	public static String NA = "NA";

	/**
	 * Yields 0 when either size is 0 or the compressed size exceeds the original; otherwise 1.0
	 * minus MathUtils.getRatio(little, big).
	 */
	public static double getCompressionRatio(double little, double big) {
		return ((little > big) || (big == 0) || (little == 0)) ? 0 : (1.0 - MathUtils.getRatio(little, big));
	}

	/**
	 * Standard Kilobyte, Megabyte, Gigabyte, ETC definitions in BINARY (powers of 2) and DECIMAL (powers of 10). The
	 * units used depend on if converting to/from Strings or if working with just long values
	 */
	public interface Binary {
		public static final int KILOBYTE = 1024;
		public static final int MEGABYTE = 1024 * 1024;
		public static final long GIGABYTE = 1L * 1024 * 1024 * 1024;
		public static final long TERABYTE = 1L * 1024 * 1024 * 1024 * 1024;
		public static final long PETABYTE = 1L * 1024 * 1024 * 1024 * 1024 * 1024;
		public static final long EXABYTE = 1L * 1024 * 1024 * 1024 * 1024 * 1024 * 1024;
	}

	/**
	 * @see Binary
	 */
	public interface Decimal {
		public static final int KILOBYTE = 1000;
		public static final int MEGABYTE = 1000 * 1000;
		public static final long GIGABYTE = 1L * 1000 * 1000 * 1000;
		public static final long TERABYTE = 1L * 1000 * 1000 * 1000 * 1000;
		public static final long PETABYTE = 1L * 1000 * 1000 * 1000 * 1000 * 1000;
		public static final long EXABYTE = 1L * 1000 * 1000 * 1000 * 1000 * 1000 * 1000;
	}

	// 0 = FALSE
	// 1 = TRUE

	public static byte fromBoolean(boolean value) {
		return value ? TRUE : FALSE;
	}

	public static boolean toBoolean(byte b) {
		return (b == TRUE);
	}

	public static byte[] toReducedInt(int value) {
		if ((value < 0) || (value > MAX_REDUCED_INT))
			throw new DebugRuntimeException("toReducedInt(): Invalid value=" + value);

		byte[] reduced = new byte[REDUCED_INT_SIZE];
		for (int i = 0; i < REDUCED_INT_SIZE; i++) {
			// Stores the least significant byte first, so 1234 (0x04D2) becomes {0xD2, 0x04,
			// 0x00}.
			reduced[i] = (byte) ((value >> (i * 8)) & 0xFF);
		}
		return reduced;
	}

	public static int fromReducedInt(byte[] reduced) {
		int value = 0;
		for (int i = 0; i < REDUCED_INT_SIZE; i++) {
			// Masking with 0xFFL keeps a byte such as 0xD2 from sign-extending to a negative value
			// before it is shifted into place.
			value += ((0xFFL & reduced[i]) << (i * 8));
		}
		if ((value < 0) || (value > MAX_REDUCED_INT))
			log.warn("fromReducedInt(): Invalid value=" + value);
		return value;
	}

	public static int fromReducedInt(ByteBuffer buf) {
		byte[] tmp = new byte[REDUCED_INT_SIZE];
		// Advances the buffer position by three bytes and throws BufferUnderflowException if fewer
		// than three remain.
		buf.get(tmp);
		int result = fromReducedInt(tmp);
		return result;
	}

	/**
	 * Prints match=true for each value whose encode and decode round trip returns the input.
	 */
	public static void main(String[] args) {
		testReducedInt(0);
		testReducedInt(1234);
		testReducedInt((int) Math.pow(2, 23));
		testReducedInt(Short.MAX_VALUE);
	}

	private static void testReducedInt(int test) {
		byte[] reducedInt = toReducedInt(test);
		int result = fromReducedInt(reducedInt);
		System.out.println(test + ": match=" + (test == result));
	}
}
