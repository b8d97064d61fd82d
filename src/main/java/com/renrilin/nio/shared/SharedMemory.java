package com.renrilin.nio.shared;

import com.renrilin.logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Ring allocator over one byte array. Slices must be freed in the order they were allocated,
 * because free moves freeIndex to the end of each freed slice.
 */
public class SharedMemory {

	private static final Logger log = Logger.getLogger(SharedMemory.class.getName());

	public static final class SharedMemoryClosedException extends IOException {

		private static final long   serialVersionUID = -8381291340300874691L;
	}

	private final byte[] b;
	private boolean      closed;

	/**
	 * -1 means nothing is outstanding, so the next allocation restarts at offset 0.
	 */
	private int          allocIndex      = -1;
	private int          freeIndex;
	private int          waitingAllocLength;

	private final Object[] monitor = new Object[0];

	public SharedMemory(int maxSharedMemorySize) {
		this.b = new byte[maxSharedMemorySize];
	}

	public final void close() {
		closed = true;
		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	/**
	 * Attempts to get a new slice of memory from the shared data array. If no slice can be allocated due to contention,
	 * this method will suspend indefinitely until an allocation can be guaranteed. WARNING: Any blocks of data that
	 * have been allocated but not freeD will block the data region from being written to which, on a finite buffer could
	 * result in a deadlock. So, ya know, free things promptly. :-)
	 */
	public final SharedMemoryBuffer allocate(int length) throws SharedMemoryClosedException {
		assert length <= b.length : "Internal buffer too small for requested length=" + length + ", " + this;

		synchronized (monitor) {
			while (!closed) {
				// Free space is the tail from allocIndex plus the head before freeIndex. With 100
				// bytes, allocIndex 60 and freeIndex 40, a 40-byte request fits the tail; 45 fits
				// neither and waits.
				if (freeIndex < allocIndex) {
					if (b.length - allocIndex >= length) {
						return wrap(length);
					} else if (freeIndex >= length) {
						allocIndex = 0;
						return wrap(length);
					}
				} else if (allocIndex < freeIndex) {
					if (allocIndex == -1) {
						allocIndex = freeIndex = 0;
						return wrap(length);
					} else if (freeIndex - allocIndex >= length) {
						return wrap(length);
					}
				}
				try {
					long start = System.currentTimeMillis();
					waitingAllocLength = length;
					monitor.wait();
					if (log.isTraceEnabled()) {
						log.trace("SHARED MEM After waiting to allocate. waited(ms)="
								+ (System.currentTimeMillis() - start) + ", " + this);
					}
				} catch (InterruptedException e) {
					// Clears the interrupt and keeps waiting; only close ends a wait without
					// space.
					Thread.interrupted();
				} finally {
					waitingAllocLength = 0;
				}
			}
			throw new SharedMemoryClosedException();
		}
	}

	private final SharedMemoryBuffer wrap(int length) {
		ByteBuffer b = ByteBuffer.wrap(this.b, allocIndex, length);
		allocIndex += length;
		return new SharedMemoryBuffer(this, b, allocIndex);
	}

	final void free(int freeIndex) {
		synchronized (monitor) {
			this.freeIndex = freeIndex;
			// The last outstanding slice was freed, so the whole array is available again.
			if (allocIndex == this.freeIndex) {
				allocIndex = -1;
			}
			monitor.notifyAll();
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("SharedMemory[");
		b.append("b.length = ").append(this.b.length);
		b.append(", allocIndex = ").append(allocIndex);
		b.append(", freeIndex = ").append(freeIndex);
		b.append(", closed = ").append(closed);
		b.append(", waitingAllocLength = ").append(waitingAllocLength);
		b.append("]");
		return b.toString();
	}
}
