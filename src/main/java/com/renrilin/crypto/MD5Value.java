package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * The value of an MD5 checksum.
 */
public class MD5Value extends ByteArray
{
    public final static int LENGTH = 16;
    static final long serialVersionUID = -5620433760201584692L;
    public final static byte[] NULL = new byte[LENGTH];

    public MD5Value(byte[] array)
    {
        super(array);
        if (array.length != LENGTH)
        {
            throw new RuntimeException("Invalid MD5 checksum length=" + array.length);
        }
    }

    public static MD5Value newMD5Value(byte[] checksum)
    {
        return checksum != null ? new MD5Value(checksum) : null;
    }

    public static byte[] nullCheck(byte[] checksum)
    {
        return checksum == null || equals(checksum, NULL) ? null : checksum;
    }

    public final static byte[] toNullBytes(ByteArray ba)
    {
        return ba != null ? ba.array() : NULL;
    }

    public static boolean isNull(MD5Value val)
    {
        return val == null ? true : equals(val.array(), NULL);
    }

    /**
     * Returns the next MD5 value from the given buffer and advances the buffer's position.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf)
    {
        return getMD5Bytes(buf, false);
    }
    /**
     * Returns the next MD5 value from the given buffer and advances the buffer's position.
     * If nullCheck is true, then if null bytes are present, return null.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf, boolean nullCheck)
    {
        byte[] bytes = new byte[LENGTH];
        buf.get(bytes);

        if (nullCheck)
        {
            bytes = nullCheck(bytes);
        }
        return bytes;
    }
    /**
     * Returns the next MD5 value from the given buffer and advances the buffer's position.
     * If null bytes are present, return null.
     */
    public static MD5Value getNullableMD5Bytes(ByteBuffer buf)
    {
        return newMD5Value(getMD5Bytes(buf, true));
    }
}
