package com.renrilin.crashplan.android.util;

import java.nio.ByteBuffer;

/**
 * Byte to int functionality.
 */
public class Byte {
    /**
     * Byte value representing a boolean "true" value.
     */
    public final static byte TRUE = 1;

    /**
     * Byte value representing a boolean "false" value.
     */
    public final static byte FALSE = 0;

    public static String NA = "NA";

    /**
     * The number of bytes used to hold a reduced int.
     */
    public static final int REDUCED_INT_SIZE = 3;

    /**
     * Returns a byte from the given boolean.
     *
     * @param bool
     *         The boolean to convert.
     * @return Returns the byte value equivalent to the boolean.
     */
    public static byte fromBoolean(final boolean bool) {
        return (bool ? TRUE : FALSE);
    }

    /**
     * Returns a boolean from the given byte.
     *
     * @param byt
     *         The byte to convert.
     * @return Returns the boolean value equivalent to the byte.
     */
    public static boolean toBoolean(final byte byt) {
        // Only the value 1 maps to true, so any other nonzero byte reads as false.
        return (byt == TRUE);
    }

    /**
     * Converts an int to a 3-byte array, least significant byte first.
     * <p/>
     * Only the lowest 3 bytes of the int are kept.
     *
     * @param value
     *         The int to turn into a reduced int.
     * @return A 3-byte representation of the original int.
     */
    public static byte[] toReducedInt(int value) {
        final byte[] bytes = new byte[REDUCED_INT_SIZE];
        for (int i = 0; i < REDUCED_INT_SIZE; ++i) {
            // Shifting by 0, 8 and 16 bits and masking keeps one byte each, lowest first. For
            // example, 1234 (0x0004D2) becomes {0xD2, 0x04, 0x00}. Bits above the lowest 24 are
            // dropped, so 0x01000000 encodes as {0, 0, 0}.
            bytes[i] = (byte) ((value >> (i * 8)) & 0xff);
        }
        return bytes;
    }

    /**
     * Converts a 3-byte array, least significant byte first, into an int.
     *
     * @param bytes
     *         The byte array to use.
     * @return An int constructed from the bytes array.
     */
    public static int fromReducedInt(final byte[] bytes) {
        int value = 0;
        for (int i = 0; i < REDUCED_INT_SIZE; ++i) {
            // The 0xff mask stops the signed byte from sign-extending, so 0xD2 adds 210 rather
            // than -46. The result is always in 0..16777215, so negative ints and ints of 2^24 or
            // more do not round-trip. The array needs at least 3 bytes, and any further bytes are
            // ignored.
            value += ((long) bytes[i] & 0xffL) << (i * 8);
        }
        return value;
    }

    /**
     * Converts a 3-byte array, least significant byte first, into an int.
     *
     * @param buffer
     *         A buffer that currently contains the byte array to use. Note: the buffer position will advance 3 bytes.
     * @return An int constructed from the bytes array.
     */
    public static int fromReducedInt(final ByteBuffer buffer) {
        byte[] data = new byte[REDUCED_INT_SIZE];
        // This throws BufferUnderflowException if fewer than 3 bytes remain, and otherwise
        // advances the buffer position by 3.
        buffer.get(data);
        int i = fromReducedInt(data);
        return i;
    }

    /**
     * Predefined byte constants representing number of bytes in binary digits.
     */
    public static interface Binary {
        /**
         * The number of bytes in a Kilobyte.
         */
        public final static int KILOBYTE = 1024;

        /**
         * The number of bytes in a Megabyte.
         */
        public final static int MEGABYTE = 1024 * 1024;

        /**
         * The number of bytes in a Gigabyte.
         */
        public final static long GIGABYTE = 1024L * 1024 * 1024;

        /**
         * The number of bytes in a Terabyte.
         */
        public final static long TERABYTE = 1024L * 1024 * 1024 * 1024;

        /**
         * The number of bytes in a Petabyte.
         */
        public final static long PETABYTE = 1024L * 1024 * 1024 * 1024 * 1024;

        /**
         * The number of bytes in a Exabyte.
         */
        public final static long EXABYTE = 1024L * 1024 * 1024 * 1024 * 1024 * 1024;
    }

    /**
     * Predefined byte constants representing number of bytes in decimal digits.
     */
    public static interface Decimal {
        /**
         * The number of bytes in a Kilobyte.
         */
        public final static int KILOBYTE = 1000;

        /**
         * The number of bytes in a Megabyte.
         */
        public final static int MEGABYTE = 1000 * 1000;

        /**
         * The number of bytes in a Gigabyte.
         */
        public final static long GIGABYTE = 1000L * 1000 * 1000;

        /**
         * The number of bytes in a Terabyte.
         */
        public final static long TERABYTE = 1000L * 1000 * 1000 * 1000;

        /**
         * The number of bytes in a Petabyte.
         */
        public final static long PETABYTE = 1000L * 1000 * 1000 * 1000 * 1000;

        /**
         * The number of bytes in a Exabyte.
         */
        public final static long EXABYTE = 1000L * 1000 * 1000 * 1000 * 1000 * 1000;
    }

    /**
     * The number type used in conversions.
     */
    public static enum Type {
        Binary, Decimal
    }

    /**
     * Main.
     *
     * @param args
     *         Arguments to use.
     */
    public static void main(final String[] args) {
        testReducedInt(0);
        testReducedInt(1234);
        // 2^23 = 8388608 encodes as {0, 0, 0x80}. It still round-trips because decoding never
        // sign-extends the top byte.
        testReducedInt((int) Math.pow(2D, 23D));
        testReducedInt(Short.MAX_VALUE);
    }

    /**
     * Tests the "reduced int" implementation.
     *
     * @param i
     *         The int to test for "reduced-ness".
     */
    private static void testReducedInt(int i) {
        byte[] bytes = toReducedInt(i);
        int copy = fromReducedInt(bytes);

        System.out.println(i + ": match=" + (i == copy));
    }
}
