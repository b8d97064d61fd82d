package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The rsync rolling checksum.
 */
public final class RollingChecksum {

    private static final int MODULUS = 1 << 16;

    private int windowLength;
    private int index;
    private int sum1;
    private int sum2;
    private byte[] window;

    /**
     * Rolling window algorithm. Drop the first byte from the rolling window & add a new byte.
     * @param nextByte the new byte to replace the first byte with.
     */
    public final void roll(final byte nextByte) {
        sum1 = sum1 - window[index] + nextByte;
        sum2 = sum2 - windowLength * window[index] + sum1;

        window[index] = nextByte;

        index++;
        if (index == windowLength) {
            index = 0;
        }
    }

    /**
     * Initialize rolling window and checksum.
     * @param buf the window
     */
    public final void init(byte[] buf) {
        init(buf, 0, buf.length);
    }

    /**
     * initialize rolling window with a portion of the specified buffer.
     * @param buf    the byte array containing the rolling window
     * @param offset the offset into the byte array buf to start the window at.
     * @param len    the window length in bytes
     */
    public final void init(byte[] buf, int offset, int len) {

        initInternals(buf.length, offset, len);

        System.arraycopy(buf, offset, window, 0, len);

        calculate();
    }

    /**
     * Initialize rolling window and checksum.
     * @param buf      the ByteBuffer containing the rolling window
     * @param position the offset of the window.
     * @param len      the window length in bytes
     */
    public final void init(ByteBuffer buf, int position, int len) {

        initInternals(buf.capacity(), position, len);

        final int originalPos = buf.position();

        ((Buffer) buf).position(position);
        buf.get(window);
        calculate();

        ((Buffer) buf).position(originalPos);

    }

    /**
     * Initialize rolling window and checksum, reading position from the buffers position.
     * @param buf the ByteBuffer containing the rolling window
     * @param len the window length in bytes
     */
    public final void init(ByteBuffer buf, int len) {
        initInternals(buf.capacity(), buf.position(), len);
        buf.get(window);
        calculate();
    }

    /**
     * Initialize rolling window and checksum.
     * @param buf      the ReadBuffer containing the rolling window
     * @param position the offset of the window.
     * @param len      the window length in bytes
     */
    public final void init(ReadBuffer buf, long position, int len) {

        initInternals(buf.capacity(), position, len);

        buf.position(position);
        buf.get(window);
        calculate();

    }

    /**
     * Initialize rolling window and checksum, reading position from the buffers position.
     * @param buf the ReadBuffer containing the rolling window
     * @param len the window length in bytes
     */
    public final void init(ReadBuffer buf, int len) {
        initInternals(buf.capacity(), buf.position(), len);
        buf.get(window);
        calculate();
    }

    private final void calculate() {

        int s1 = 0;
        int s2 = 0;

        for (int i = 0; i < windowLength; i++) {
            s1 += window[i];
            s2 += (windowLength - i) * window[i];
        }

        sum1 = s1;
        sum2 = s2;
    }

    /**
     * Get the current checksum value.
     * @return the current checksum.
     */
    public final int getValue() {
        return (sum1 & 0x0000FFFF) + MODULUS * sum2;
    }

    private final void initInternals(long bufferLen, long offset, int len) {
        if (offset < 0 || len < 0 || offset > bufferLen - len) {
            throw new ArrayIndexOutOfBoundsException();
        }

        index = 0;
        sum2 = 0;
        sum1 = 0;
        windowLength = len;

        if (window == null || window.length != len) {
            window = new byte[len];
        }
    }

    public static final int calculate(byte[] buf, int offset, int len) {

        final int end = offset + len;
        int s1 = 0;
        int s2 = 0;

        for (int i = offset; i < end; i++) {
            s1 += buf[i];
            s2 += (end - i) * buf[i];
        }

        return (0x0000FFFF & s1) + MODULUS * s2;

    }

    public static final int calculate(byte[] buf) {
        return calculate(buf, 0, buf.length);
    }

    public static final int calculate(ByteBuffer buf) {
        return calculate(buf.array(), buf.position(), buf.remaining());
    }
}
