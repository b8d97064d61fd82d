package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * A utility for converting numbers to unsigned representations.
 */
public class Unsigned {

    /**
     * Convert a short to an unsigned byte. Granted, a 'short' is at least a signed byte, but the representation is the key thing.
     * 
     * @param i
     *            The short
     * @return The short represented as an unsigned byte
     */
    public static byte toUnsignedByte(short i) {
        // Keeps the low eight bits. For example, 128 becomes (byte) 0x80, which is -128.
        return (byte) (i & 0xff);
    }

    /**
     * Interpret the unsigned byte as a short.
     * 
     * @param b
     *            The byte
     * @return The unsigned byte represented as an signed short
     */
    public static short fromUnsignedByte(byte b) {
        // Masking undoes sign extension, so -128 becomes 128.
        return (short) (b & 0xff);
    }

    /**
     * Interpret the unsigned byte as a short.
     * 
     * @param buf
     *            The buffer containing the byte
     * @param offset
     *            The offset into the buffer where the byte resides
     * @return The unsigned byte represented as an signed short
     */
    public static short fromUnsignedByte(byte[] buf, int offset) {
        return fromUnsignedByte(buf[offset]);
    }

    /**
     * Convert an integer to an unsigned short. Returns a signed short that represents the unsigned short.
     * 
     * @param i
     *            The integer
     * @return The integer represented as an unsigned short
     */
    public static short toUnsignedShort(int i) {
        // The two masks together keep the low 16 bits. For example, 32768 becomes (short) 0x8000,
        // which is -32768.
        return (short) ((i & 0xFF00) | (i & 0xFF));
    }

    /**
     * Convert an integer to a byte array of size 2. Returns a signed array.
     * 
     * @param i
     *            The integer
     * @return A byte array that represents the integer
     */
    public static byte[] toUnsignedShortArray(int i) {
        short s = toUnsignedShort(i);
        // ByteBuffer is big-endian by default, so 32768 becomes {0x80, 0x00}.
        return ByteBuffer.allocate(2).putShort(s).array();
    }

    /**
     * Interpret a signed short representing an unsigned short into an integer.
     * 
     * @param s
     *            The short
     * @return The unsigned short represented as an integer
     */
    public static int fromUnsignedShort(short s) {
        // The shift sign-extends, and the mask keeps just the high byte. For example, -32768 gives
        // 0x80 and 0x00, which is 32768.
        int firstByte = (0x000000FF & s >> 8);
        int secondByte = (0x000000FF & s);
        return (firstByte << 8) | secondByte;
    }

    /**
     * Interpret a byte array of size 2 representing an unsigned short into an integer.
     * 
     * @param buf
     *            The buffer in which the value is stored
     * @param offset
     *            The offset from the beginning of the buffer
     * @return The unsigned short represented as an integer
     */
    public static int fromUnsignedShort(byte[] buf, int offset) {
        // Reads two big-endian bytes starting at offset.
        int firstByte = (0x000000FF & buf[offset]);
        int secondByte = (0x000000FF & buf[offset + 1]);
        return (firstByte << 8) | secondByte;

    }

    /**
     * Convert a long to an unsigned integer. Returns a signed int that represents the unsigned int.
     * 
     * @param l
     *            The long integer
     * @return The long integer represented as an unsigned int
     */
    public static int toUnsignedInt(long l) {
        // The first mask is a negative int and widens with sign extension, but the cast still
        // leaves only the low 32 bits. For example, 2147483648L becomes -2147483648.
        return (int) ((l & 0xFF000000) | (l & 0x00FF0000) | (l & 0x0000FF00) | (l & 0x000000FF));
    }

    /**
     * Convert a long to a byte array of size 4. Returns a signed array.
     * 
     * @param l
     *            The long integer
     * @return A byte array that represents the long integer
     */
    public static byte[] toUnsignedIntArray(long l) {
        int i = toUnsignedInt(l);
        return ByteBuffer.allocate(4).putInt(i).array();
    }

    /**
     * Interpret a signed integer representing an unsigned integer into an long.
     * 
     * @param i
     *            The unsigned integer
     * @return The unsigned integer represented as a long
     */
    public static long fromUnsignedInt(int i) {
        // Each byte is masked after the shift, and the shifts are done in long, so bit 31 comes
        // back as 2147483648 rather than a negative value.
        long firstByte = (0x000000FF & i >> 24);
        long secondByte = (0x000000FF & i >> 16);
        long thirdByte = (0x000000FF & i >> 8);
        long fourthByte = (0x000000FF & i);
        return (long) (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | fourthByte;
    }

    /**
     * Interpret a byte array of size 4 representing an unsigned int into a long.
     * 
     * @param buf
     *            The buffer in which the value is stored
     * @param offset
     *            The offset from the beginning of the buffer
     * @return The unsigned int represented as a long
     */
    public static long fromUnsignedInt(byte[] buf, int offset) {
        // Reads four big-endian bytes starting at offset.
        long firstByte = (0x000000FF & buf[offset]);
        long secondByte = (0x000000FF & buf[offset + 1]);
        long thirdByte = (0x000000FF & buf[offset + 2]);
        long fourthByte = (0x000000FF & buf[offset + 3]);
        return (long) (firstByte << 24) | (secondByte << 16) | (thirdByte << 8) | fourthByte;

    }

    /**
     * A self-check. Each value is one past the signed maximum of its width, so it only round-trips
     * if the unsigned handling works.
     */
    public static void main(String[] args) {
        // test byte conversion
        byte b = toUnsignedByte((short) 128);

        confirm(128, fromUnsignedByte(b));
        confirm(128, fromUnsignedByte(new byte[] { b }, 0));

        // test short conversion
        confirm(32768, fromUnsignedShort(toUnsignedShort(32768)));
        confirm(32768, fromUnsignedShort(toUnsignedShortArray(32768), 0));

        // test int conversion
        confirm(2147483648L, fromUnsignedInt(toUnsignedInt(2147483648L)));
        confirm(2147483648L, fromUnsignedInt(toUnsignedIntArray(2147483648L), 0));
    }

    static String bin(long i) {
        return Long.toBinaryString(i);
    }

    /**
     * Reports a mismatch by printing FAILED; it does not throw.
     */
    private static void confirm(long test, long result) {
        System.out.println("test=" + test + ", result=" + result + (test == result ? " passed" : " FAILED"));
    }
}
