package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * A {@link ReadBuffer} over bytes held in memory.
 */
public class ByteBufferReadBuffer extends ReadBuffer {

	private final ByteBuffer buffer;

	public ByteBufferReadBuffer(byte[] array) {
		this(ByteBuffer.wrap(array));
	}

	/** Reads the bytes from the buffer's position to its limit; the buffer itself is not moved. */
	public ByteBufferReadBuffer(ByteBuffer buffer) {
		super(buffer.remaining());
		this.buffer = buffer.slice();
	}

	@Override
	public byte get(long i) {
		return buffer.get((int) checkIndex(i));
	}
}
