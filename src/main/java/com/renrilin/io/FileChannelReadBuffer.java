package com.renrilin.io;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A {@link ReadBuffer} over the whole content of a file channel, read through a {@link MemoryRegion}.
 */
public class FileChannelReadBuffer extends ReadBuffer {

	private static final int BUFFER_SIZE = 64 * 1024;
	private static final int NUM_BUFFERS = 4;

	private final MemoryRegion memoryRegion;

	public FileChannelReadBuffer(FileChannel fileChannel) throws IOException {
		this(fileChannel, new MemoryRegion(BUFFER_SIZE, NUM_BUFFERS));
	}

	public FileChannelReadBuffer(FileChannel fileChannel, MemoryRegion memoryRegion) throws IOException {
		super(fileChannel.size());
		this.memoryRegion = memoryRegion;
		memoryRegion.setFileChannel(fileChannel);
	}

	@Override
	public byte get(long i) {
		return memoryRegion.get(checkIndex(i));
	}
}
