/*
 * Defines a read-only cursor over a long-indexed byte source, where subclasses supply only the
 * absolute get(long). Relative reads take their index from nextGetIndex, which bounds-checks and
 * advances the cursor. Bulk reads call the relative get once per byte. Positions run from 0 to
 * capacity, and capacity itself means nothing remains.
 */
package com.renrilin.io;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class ReadBuffer {

    private long position;

    private final long capacity;

    //---------------------------------------------------------------

    protected ReadBuffer(long capacity) {
        this.capacity = capacity;
    }

    //---------------------------------------------------------------

    public final long position() {
        return position;
    }

    public final ReadBuffer position(long newPosition) {
        // capacity itself is allowed as the end position.
        if (newPosition > capacity || newPosition < 0) {
            throw new IllegalArgumentException("newPosition=" + newPosition + ", " + this);
        }
        position = newPosition;
        return this;
    }

    public final long capacity() {
        return capacity;
    }

    public final long remaining() {
        return capacity - position;
    }

    public final boolean hasRemaining() {
        return (position < capacity);
    }

    public byte get() {
        return get(nextGetIndex());
    }

    public abstract byte get(long i);

    public ReadBuffer get(byte[] dst, int offset, int length) {
        checkBounds(offset, length, dst.length);
        // Checked before copying, so a short source leaves dst and the position untouched.
        if (length > remaining()) {
            throw new BufferUnderflowException();
        }
        int end = (offset + length);
        for (int i = offset; i < end; i++) {
            dst[i] = get();
        }
        return this;
    }

    public ReadBuffer read(ByteBuffer dst) {
        int n = dst.remaining();
        // Either fills all of dst's remaining space or throws before reading anything.
        if (n > remaining()) {
            throw new BufferOverflowException();
        }
        for (int i = 0; i < n; i++) {
            dst.put(get());
        }
        return this;
    }

    public ReadBuffer get(byte[] dst) {
        return get(dst, 0, dst.length);
    }

    //---------------------------------------------------------------

    public static ReadBuffer wrap(byte[] array) {
        return new ByteBufferReadBuffer(array);
    }

    //---------------------------------------------------------------

    public final ReadBuffer rewind() {
        position = 0;
        return this;
    }

    //---------------------------------------------------------------

    protected final long nextGetIndex() {
        // Returns the current position and then advances it by one.
        if (position >= capacity) {
            throw new BufferUnderflowException();
        }
        return position++;
    }

    /**
     * For subclasses' absolute reads; valid indices run from 0 to capacity - 1.
     */
    protected final long checkIndex(long i) {
        if ((i < 0) || (i >= capacity)) {
            throw new IndexOutOfBoundsException();
        }
        return i;
    }

    protected static void checkBounds(int off, int len, int size) {
        // Any negative operand, or an off + len sum that overflowed int, sets the sign bit of the
        // OR. For example, off 2, len 5 and size 6 give size - (off + len) = -1, so it throws.
        if ((off | len | (off + len) | (size - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ReadBuffer[");
        buffer.append("position = ").append(position);
        buffer.append(", capacity = ").append(capacity);
        buffer.append("]");
        return buffer.toString();
    }

}
