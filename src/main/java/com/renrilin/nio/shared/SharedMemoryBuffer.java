/*
 * Wraps one slice of a SharedMemory array as a DataBuffer and gives that slice back on free. The
 * slice's end offset, handed over by SharedMemory.wrap, is what free reports, so the allocator can
 * move its free point up to that offset.
 */
package com.renrilin.nio.shared;

import com.renrilin.nio.DataBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class SharedMemoryBuffer extends DataBuffer {

	private int          freeIndex;
	private final SharedMemory sharedMemory;

	private final int          originalPosition;

	public SharedMemoryBuffer(SharedMemory m, ByteBuffer buffer, int freeIndex) {
		super(buffer);

		sharedMemory = m;

		// ByteBuffer.wrap puts the position at the slice's start offset in the shared array, and
		// mark records it so both reset and buffer.reset return there.
		originalPosition = buffer.position();
		this.freeIndex = freeIndex;
		((Buffer) buffer).mark();
	}

	public final int getOriginalPosition() {
		return originalPosition;
	}

	public final void reset() {
		((Buffer) this.buffer).position(originalPosition);
		((Buffer) this.buffer).mark();
	}

	@Override
	public synchronized final void free() {
		// After the first release, freeIndex drops to -1, so repeated synchronized free calls
		// report the end offset only once; e.g. a slice at offset 0 with length 16 reports 16.
		if (freeIndex > -1) {
			sharedMemory.free(freeIndex);
			freeIndex = -1;
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append(", originalPosition = ").append(originalPosition);
		b.append(", freeIndex = ").append(freeIndex);
		b.append(", sharedMemory = ").append(sharedMemory);
		b.append("]");
		return b.toString();
	}
}
