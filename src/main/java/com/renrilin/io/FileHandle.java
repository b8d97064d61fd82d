/*
 * Opens one file as a FileChannel, optionally under an exclusive lock, and serves its contents as
 * a cached ReadBuffer or ByteBuffer. open sets the channel and lock; getReadBuffer and
 * getByteBuffer build their buffer on the first call after open and reuse it; close drops the
 * lock, the channel and both cached buffers. Contents up to maxInMemorySize are copied into
 * memory, and larger ones are read through the channel or memory-mapped.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileHandle {
	/**
	 * Default limit of 262144 bytes for copying contents into memory instead of reading through
	 * the channel or mapping.
	 */
	private static final int MAX_IN_MEMORY_SIZE = 256 * 1024;

	private static final Logger log = Logger.getLogger(FileHandle.class.getName());

	private final File file;
	private FileChannel fileChannel;
	private FileLock fileLock;

	private ReadBuffer readBuffer;
	private ByteBuffer bb;
	private boolean mapped;
	private int maxInMemorySize = MAX_IN_MEMORY_SIZE;

	public FileHandle(File file) {
		this.file = file;
	}

	/**
	 * A directory gets a handle with no channel, so its buffer getters return null.
	 */
	public static FileHandle getFileHandle(File f, boolean lock) throws FileNotFoundException, IOException {
		FileHandle fileHandle = new FileHandle(f);
		if (f.isDirectory()) {
			return fileHandle;
		}
		if (lock) {
			fileHandle.open(true);
		} else {
			fileHandle.open(false);
		}
		return fileHandle;
	}

	public void setMaxInMemorySize(int maxInMemorySize) {
		this.maxInMemorySize = maxInMemorySize;
	}

	public File getFile() {
		return file;
	}

	public void open(boolean lock) throws FileNotFoundException, IOException {
		open(lock, lock);
	}

	/**
	 * A failed lock triggers one retry without the lock from the finally block, keeping the write
	 * flag; so does a missing file when locking. For example, open(true, true) on a file locked
	 * elsewhere ends with an unlocked read-write channel. Read-only opens need an existing file.
	 */
	public void open(boolean lock, boolean write) throws FileNotFoundException, IOException {
		boolean retry = false;
		try {
			if (file.isDirectory()) {
				log.debug("Can't open a handle to a directory!");
				return;
			}
			if (!write && !file.exists()) {
				throw new FileNotFoundException("File must exist for read-only mode! - file=" + file);
			}
			fileChannel = new RandomAccessFile(file, write ? "rw" : "r").getChannel();
			if (lock) {
				try {
					fileLock = fileChannel.tryLock();
				} catch (Throwable t) {
					log.trace("FileHandle.tryLock() exception=" + t);
				}
				// Closing here keeps the retry from leaving the first channel open.
				if (fileLock == null) {
					fileChannel.close();
					fileChannel = null;
					throw new FileLockException();
				}
			}
		} catch (FileLockException e) {
			log.trace("Cannot obtain file lock...attempting w/o lock. " + this);
			retry = true;
		} catch (FileNotFoundException e) {
			if (lock) {
				// try once more without the lock
				log.trace("Cannot open file...attempting w/o lock. " + this);
				retry = true;
			} else {
				throw e;
			}
		} finally {
			if (retry) {
				open(false, write);
			}
		}
	}

	public void close() {
		if (fileLock != null) {
			try {
				fileLock.release();
			} catch (IOException e) {
				log.warn("Exception releasing lock " + e.getMessage(), e);
			}
			fileLock = null;
		}
		if (fileChannel != null) {
			try {
				fileChannel.close();
			} catch (IOException e) {
				log.warn("Exception closing channel " + e.getMessage(), e);
			}
			fileChannel = null;
		}
		readBuffer = null;
		if (bb != null) {
			bb = null;
			// a mapped buffer is only released when it is garbage collected
			if(mapped) {
				System.gc();
			}
		}
	}

	public FileChannel getFileChannel() {
		return fileChannel;
	}

	public ReadBuffer getReadBuffer() throws IOException {
		return getReadBuffer(null);
	}

	/**
	 * @todo check if this can be unsynchronized
	 */
	public synchronized ReadBuffer getReadBuffer(MemoryRegion memoryRegion) throws IOException {
		// The memoryRegion argument only matters on the first call after open, because the result
		// is cached. For example, with no region a 100000-byte file gets a ByteBufferReadBuffer
		// and a 1000000-byte file gets a FileChannelReadBuffer.
		if (fileChannel != null && readBuffer == null) {
			if (memoryRegion != null) {
				if (log.isDebugEnabled())
					log.debug("RE-USING MemoryRegion w/ FileChannelReadBuffer as the ReadBuffer for file=" + file);
				readBuffer = new FileChannelReadBuffer(fileChannel, memoryRegion);
			} else {
				long len = fileChannel.size();
				if (len <= maxInMemorySize) {
					if (log.isDebugEnabled())
						log.debug("Using ByteBufferReadBuffer as the ReadBuffer for file=" + file + ", len=" + len);
					readBuffer = new ByteBufferReadBuffer(getByteBuffer());
				} else {
					if (log.isDebugEnabled())
						log.debug("Using FileChannelReadBuffer as the ReadBuffer for file=" + file + ", len=" + len);
					readBuffer = new FileChannelReadBuffer(fileChannel);
				}
			}
		}
		return readBuffer;
	}

	/**
	 * @todo figure out a more efficient way to read large files
	 */
	public synchronized ByteBuffer getByteBuffer() throws IOException {
		if (fileChannel != null && bb == null) {
			// Rewinds because read fills from the channel position. Above 65536 bytes a direct
			// buffer is used, and the int cast holds since the size is at most maxInMemorySize.
			fileChannel.position(0);
			long sourceLength = fileChannel.size();
			if (sourceLength <= maxInMemorySize) {
				bb = sourceLength > 64 * 1024 ? ByteBuffer.allocateDirect((int) sourceLength) : ByteBuffer.allocate((int) sourceLength);
				int bytesRead = fileChannel.read(bb);
				if (bytesRead == -1) {
					throw new IOException("End of stream getting byte buffer! " + this);
				}
				bb.flip();
			} else {
				// TODO: consider a multi-map result if the file is too large to map in one shot (2 GB limit)
				if (log.isDebugEnabled())
					log.debug("Memory-mapping file=" + file + ", len=" + sourceLength);
				mapped = true;				
				// The mapping covers the whole file, read-only.
				bb = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, sourceLength);
			}
		}
		return bb;
	}
	
    public static void close(FileHandle f) {
    	if(f != null) {
    		f.close();
    	}
    }

}
