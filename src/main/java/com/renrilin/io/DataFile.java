package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;

/** 
 * The DataFile class provides utility methods for opening and managing a file
 * and getting the content in byte buffers.
 */
public class DataFile extends ADataFile {
    
    private final static Logger log = Logger.getLogger(DataFile.class.getName());
    /**
     * Shared by every instance and only ever set to true here; files opened after
     * setReadOnlyMode() use mode "r", take no lock and write no header.
     */
    private static boolean isReadOnly = false;
    
    private RandomAccessFile raf;
    
    private long dataSize;
    private FileLock fileLock;
    private boolean alwaysForce;
    
    /**
     * Scratch buffers for the primitive reads and writes. They are reused across calls, so they
     * are only touched inside synchronized methods of this instance. ByteBuffer defaults to
     * big-endian, so values are read and written in that byte order.
     */
    private final ByteBuffer byteBuf = ByteBuffer.allocate(1);
    private final ByteBuffer shortBuf = ByteBuffer.allocate(2);
    private final ByteBuffer intBuf = ByteBuffer.allocate(4);
    private final ByteBuffer longBuf = ByteBuffer.allocate(8);
    private final ByteBuffer doubleBuf = ByteBuffer.allocate(8);
    
    private boolean closed = true;
    private final File path;
    protected final int headerSize;
    protected final ByteBuffer headerBuffer;
    private final boolean forceWhenClosing;
    
    public DataFile(String path, int headerSize) {
        this.path = new File(path);
        this.headerSize = headerSize;
        this.headerBuffer = ByteBuffer.allocate(this.headerSize);
        // The property is read once per instance; changing it later affects only instances built
        // afterwards.
        forceWhenClosing = SystemProperties.getOptionalBoolean(FORCE_FILE_CHANNEL_DURING_CLOSE, false);
    }
    
    public static void setReadOnlyMode() {
    	log.info("DataFile.setReadOnlyMode");
    	isReadOnly = true;
    }
    
    private static boolean isReadOnly() {
    	return isReadOnly;
    }
    
    public DataFile(final String path) {
        this(path, 0);
    }
    
    public final int getHeaderSize() {
        return headerSize;
    }

    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#getPath()
     */
    public final File getPath() {
        return path;
    }
    
    public String getParentPath() {
    	return getPath().getParent();
    }
    
    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#exists()
     */
    public boolean exists() {
        return getPath().exists();
    }
    
    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#length()
     */
    public long length() {
        return getPath().length();
    }
    
    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#canWrite()
     */
    public boolean canWrite() {
        return getPath().canWrite();
    }
    
    public final void setAlwaysForce(boolean alwaysForce) {
        this.alwaysForce = alwaysForce;
    }
    
    /**
     * Opens the data file, locks it unless in read-only mode, and calls {@link #init()}.
     * @throws java.io.FileNotFoundException 
     * @throws FileLockException 
     * @throws IOException 
     */
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        if(!isOpen()) {
        	// closed may be true while raf is still set, so any leftover lock and handle are
        	// released before a new handle is opened.
        	closeFile();
            // create the file
        	// modifying to read only so that we can open readonly
            raf = new RandomAccessFile(path, isReadOnly?"r":"rw");  
            // get the current size
            try {
            	// From here on dataSize is kept by writes and truncate, not re-read from disk.
            	dataSize = raf.getChannel().size();
            } catch(IOException e) {
            	throw new DataFileIOException("open(): " + this, e);
            }
            // lock the file
            if(!isReadOnly()) {
	            try {
	            	// tryLock returns null when another process holds the lock and throws when
	            	// this JVM already holds it. Either way open still succeeds without a lock,
	            	// and isLocked() reports the outcome.
	            	fileLock = raf.getChannel().tryLock();
	            }
	            catch(Throwable t) {
	            	log.info("DataFile.tryLock() exception=" + t);
	            }
	            if(fileLock == null) {
	            	log.info("Failed to get a lock on the file! - path=" + path);
	            }
            }
            else {
            	log.debug("Open " + path + " in read-only mode with no locking");
            }
            if(log.isTraceEnabled()) {
            	log.trace("OPENED::: " + this); 
            }
            // Marked open before init() so that subclass initialization calling isOpen() or
            // checkOpen() sees an open file.
            closed = false;
            // subclasses can initialize header or do anything else here if needed
            init();
        }
        else if(log.isTraceEnabled()) {
        	log.trace("DataFile already open. " + this); 
        }
        return this;
    }

    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#isLocked()
     */
    public final boolean isLocked() {
        // A released lock, or one whose channel was closed, is no longer valid.
        return fileLock != null && fileLock.isValid();
    }

    /**
     * Closes the data file preceded by a call to {@link #cleanup()}.
     */
    public final void close() {
        // A failing cleanup() is only logged so that the file is still closed.
        try {
            cleanup();
        }
        catch(Throwable e) {
        	log.warn("Exception in cleanup() while closing file - " + this + ", e=" + e, e);
        }
        closeFile();
        if(log.isTraceEnabled()) {
        	log.trace("CLOSED::: " + this); 
        }
    }
    
    /** Subclasses may override to handle cleanup before data is closed. 
     * This is a no-op in the parent class. */
    protected void cleanup() {
    }
    
    private void closeFile() {
        // Fields are cleared before release and close, so a repeated close does nothing and an
        // exception part way cannot leave a stale handle behind.
        closed = true;
        FileLock fileLockRef = fileLock;
        if(fileLockRef != null) {
        	fileLock = null;
            try { fileLockRef.release(); } catch(Throwable e) {
            	log.trace("Exception releasing file lock during close - " + this + ", e=" + e, e);
            }
        }
        RandomAccessFile rafRef = raf;
        if(rafRef != null) {
        	raf = null;
            // force(false) flushes file content but not metadata; any error is only traced because
            // the file is closing anyway.
            if(forceWhenClosing) {
                try {
                	FileChannel channel = rafRef.getChannel();
                	if(channel.isOpen()) {
                		channel.force(false);
                	}
                }
                catch(Throwable e) {
                	log.trace("Exception forcing write during close - " + this + ", e=" + e, e);
                }
            }
            try { rafRef.close(); } catch(Throwable e) {
            	log.trace("Exception closing file - " + this + ", e=" + e, e);
            }
        }
    }
    
    private RandomAccessFile getRaf() throws DataFileClosedException {
        // Checks only the handle; unlike isOpen() it ignores the closed flag.
        if(raf == null) {
            throw new DataFileClosedException("Data file is closed! " + this);
        }
        return raf;
    }
    
    /** Returns the FileDescriptor.  Do not use this for reading/writing! */
    protected FileDescriptor getFD() throws IOException, DataFileClosedException {
        if(raf == null) {
            throw new DataFileClosedException("Data file is closed! " + this);
        }
        return raf.getFD();
    }

    protected boolean isOpen() {
        return !closed && raf != null;
    }

    /** 
     * Checks that the file is open, with a valid FD, an open channel 
     * and an existing path.
     * @throws DataFileClosedException if closed for any reason.
     */
    public final void checkOpen() throws DataFileClosedException {
        if(!isOpen()) {
            throw new DataFileClosedException("Data file is closed! " + this);
        }
        RandomAccessFile rafRef = raf;
        FileDescriptor fd;
        try {
            fd = rafRef.getFD();
        }
        catch(IOException e) {
            throw new DataFileClosedException("Exception getting FD in checkOpen() " + e + ", " + this);
        }
        // path.exists() also catches a file deleted or moved while it was open.
        boolean valid = fd.valid() && rafRef.getChannel().isOpen() && path.exists();
        if(!valid) {
            throw new DataFileClosedException("Data file is closed - invalid! fd.valid()=" + fd.valid() +
                    ", channel.isOpen()=" + rafRef.getChannel().isOpen() + ", path.exists()=" + path.exists() + "; " + this);
        }
    }

    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#clear()
     */
    public synchronized void clear() throws IOException {
        truncate(0);
    }
    
    /* (non-Javadoc)
     * @see com.renrilin.io.IDataFile#delete()
     */
    public boolean delete() {
        // Close first so the lock and handle are released before deleting; dataSize is reset only
        // if the delete succeeds.
        close();
        // delete the file
        boolean deleted = path.delete();
        if(deleted) {
            dataSize = 0;
        }
        return deleted;
    }
    
    /** Writes the initial header if the file is shorter than the header. Subclasses may override. */
    protected void init() throws IOException {
        // write header if not set
        if(headerSize > 0) {
            // Only a file shorter than the header gets one; an existing header is left as is. With
            // headerSize 0 nothing is written.
            if(getDataSize() < headerSize) {
                byte[] headerBytes = getInitHeaderBytes();
                if(isReadOnly()) {
                	log.info("read-only mode: skip writing header for " + path);
                } else {
                	writeHeader(headerBytes);
                }
            }
        }
    }
    
    protected byte[] getInitHeaderBytes() {
        // Default initial header: headerSize zero bytes.
        return new byte[headerSize];
    }
    
    protected final synchronized void writeHeader(byte[] headerBytes) throws IOException {
        // The header must fill headerSize exactly; with a header size of 16, both 15 and 17 bytes
        // are rejected.
        if(headerBytes.length != headerSize) {
            throw new DebugRuntimeException("Header bytes length DOES NOT MATCH header size! headerBytes.length=" +
                    headerBytes.length + ", headerSize=" + headerSize);
        }
        // clear/put/flip leaves position 0 and limit headerSize, so writeHeader() writes the whole
        // header at offset 0.
        headerBuffer.clear(); 
        headerBuffer.put(headerBytes);
        headerBuffer.flip();
        writeHeader();
    }
    
    protected final synchronized void saveHeader() throws IOException {
        headerBuffer.clear(); 
        // Only the bytes fillHeader() puts are written; if it puts fewer than headerSize, the rest
        // of the header on disk is untouched.
        fillHeader();
        headerBuffer.flip();
        writeHeader();
    }

    /** Subclasses should override to place header bytes in headerBuffer. */
	protected synchronized void fillHeader() {
	}
    
    /** 
     * Writes header bytes from headerBuffer.
     * @throws IOException 
     */
    protected final synchronized void writeHeader() throws IOException {
        writeToFile(headerBuffer, 0);
    }
    
    /** Reads header bytes into headerBuffer. */
    protected final synchronized void readHeader() throws IOException {
        headerBuffer.clear();
        get(headerBuffer, 0);
        headerBuffer.flip();
    }
    
    /** Returns header bytes read from the file. */
    protected final synchronized byte[] getHeader() throws IOException {
        byte[] bytes = new byte[headerSize];
        get(bytes, 0);
        return bytes;
    }

    public synchronized void truncate(long size) throws IOException {
        try {
        	FileChannel channel = getRaf().getChannel();
        	// FileChannel.truncate never grows a file, so a size above the current one leaves the
        	// file as is.
        	channel.truncate(size);
        	dataSize = channel.size();
        	// Truncating below headerSize rewrites the initial header, so clear() leaves
        	// headerSize bytes rather than an empty file.
        	init(); // reinitialize header if needed
        }
        catch(DataFileClosedException e) {
        	// Passed through unchanged, without the wrapping done for other I/O errors.
        	throw e; // do not add info to this exception
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            // Reached only when checkOpen() found the file open and present, so the failure is
            // reported as a plain I/O error.
            throw new DataFileIOException("truncate(): " + this, e);
        }
    }
    
    /**
     * Returns the size of the data file.
     */
    public final synchronized long getDataSize() {
        return dataSize;
    }

    /**
     * Returns the size of non-header contents or zero if still part of the header, 
     * regardless of how much data is allocated.
     */
    public final synchronized long getContentsSize() {
        // With dataSize 100 and headerSize 16 this gives 84; dataSize 10 gives 0.
        return dataSize > headerSize ? dataSize-headerSize : 0;
    }
    
    /**
     * Writes the buffer to the underlying data file at the specified
     * offset.  The file should be already opened otherwise an
     * exception is thrown. The data is written sequentially. The file
     * size is increased if needed.
     * @param src ByteBuffer to write to file
     * @param position offset in the data file
     */
    public synchronized void write(ByteBuffer src, long position) throws IOException {
        writeToFile(src, position);
    }
    
    /**
     * Writes the buffer to the underlying data file at the specified
     * offset.  The file should be already opened otherwise an
     * exception is thrown. The data is written sequentially. The file
     * size is increased if needed.
     * @param src ByteBuffer to write to file
     * @param position offset in the data file
     */
    protected final synchronized void writeToFile(ByteBuffer src, long position) throws IOException {
        try {
            // Kept to verify below that the whole buffer was written.
            int originalRem = src.remaining();
	        FileChannel channel = getRaf().getChannel();
            int n = 0;
            int totalBytesWritten = 0;
	        // A positional write may write fewer bytes than remain; the loop stops once the buffer
	        // is drained or a call writes nothing.
	        do {
	            n = channel.write(src, position + totalBytesWritten);
	            totalBytesWritten += n;
	        } while (src.hasRemaining() && n > 0);
            // dataSize only grows: with dataSize 100, writing 8 bytes at 96 gives 104, while
            // writing at 40 leaves it at 100.
            long endOfWrite = position + totalBytesWritten;
	        if(endOfWrite > dataSize) {
				dataSize = endOfWrite;
	        }
            // dataSize already counts the bytes that were written before a short write is
            // reported.
            if(totalBytesWritten != originalRem) {
                throw new DebugRuntimeException("Bytes written DOES NOT MATCH num in buffer - originalRem=" + 
                        originalRem + ", totalBytesWritten=" + totalBytesWritten +  ", " + this);
            }
	        // With alwaysForce every write waits for its content to reach storage.
	        if(alwaysForce) {
	        	channel.force(false);
	        }
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
        	// check for an invalid path or closed file
            checkOpen();
        	String msg = e.getMessage();
        	// Out-of-space errors are recognised only by message text, which varies by platform;
        	// any other failure becomes a DataFileIOException.
        	if(msg != null && (msg.indexOf("not enough space") > -1
        			|| msg.indexOf("File too large") > -1)) {
        		throw new DataFileTooLargeException("write(): " + this, e);
        	}
            throw new DataFileIOException("write(): " + this, e);
        }
    }
    
    /**
     * Writes the buffer to the underlying data file at the data size.  
     * The file should be already opened otherwise an
     * exception is thrown. The data is written sequentially. The file
     * size is increased if needed.
     * @param buffer ByteBuffer to write to file
     */
    public synchronized void write(ByteBuffer buffer) throws IOException {
        // Appends at the tracked end, dataSize, not at the on-disk length.
        write(buffer, dataSize);
    }
    
    /** 
     * Returns an array of bytes read starting at the specified position.
     * @throws IOException 
     */
    public synchronized byte[] getBytes(int size, long position) throws IOException {
        byte[] buf = new byte[size];
        get(buf, position);
        return buf;
    }
    
    /** 
     * Gets bytes up to the buffer length (dst.length) starting at the specified position.
     * @throws IOException 
     */
    public synchronized int get(byte[] dst, long position) throws IOException {
        try {
			RandomAccessFile r = getRaf();
			// seek moves the file pointer that the channel position shares; read may return fewer
			// bytes than dst.length, or -1 at end of file.
			r.seek(position);
	        return r.read(dst);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
    }
    
    /** 
     * Reads bytes up to the buffer's remaining space starting at the specified position.
     * @throws IOException 
     */
    public synchronized int get(ByteBuffer dst, long position) throws IOException {
        try {
            // A positional read leaves the channel position unchanged and returns -1 at or past
            // end of file.
            return 
                getRaf().getChannel().read(dst, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
    }

    /** 
     * Reads and returns a byte starting at the specified position.
     * @throws IOException 
     */
    public synchronized byte get(long position) throws IOException {
        byteBuf.clear();
        try {
            // The count is not checked: near end of file fewer bytes arrive and the get below
            // throws BufferUnderflowException. The same holds for the wider reads below.
            getRaf().getChannel().read(byteBuf, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("get(): " + this, e);
        }
        byteBuf.flip();
        return byteBuf.get();
    }

    /** 
     * Reads and returns a short starting at the specified position.
     * @throws IOException 
     */
    public synchronized short getShort(long position) throws IOException {
        shortBuf.clear();
        try {
            getRaf().getChannel().read(shortBuf, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("getShort(): " + this, e);
        }
        shortBuf.flip();
        return shortBuf.getShort();
    }

    /** 
     * Reads and returns an int starting at the specified position.
     * @throws IOException 
     */
    public synchronized int getInt(long position) throws IOException {
        intBuf.clear();
        try {
	        getRaf().getChannel().read(intBuf, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("getInt(): " + this, e);
        }
        intBuf.flip();
        return intBuf.getInt();
    }

    /** 
     * Reads and returns a long starting at the specified position.
     * @throws IOException 
     */
    public synchronized long getLong(long position) throws IOException {
        longBuf.clear();
        try {
	        getRaf().getChannel().read(longBuf, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("getLong(): " + this, e);
        }
        longBuf.flip();
        return longBuf.getLong();
    }

    /** 
     * Reads and returns a double starting at the specified position.
     * @throws IOException 
     */
    public synchronized double getDouble(long position) throws IOException {
        doubleBuf.clear();
        try {
	        getRaf().getChannel().read(doubleBuf, position);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("getDouble(): " + this, e);
        }
        doubleBuf.flip();
        return doubleBuf.getDouble();
    }

    /** 
     * Writes a byte starting at the specified position.
     * @throws IOException 
     */
    public synchronized void write(long position, byte value) throws IOException {
        byteBuf.clear();
        byteBuf.put(value);
        byteBuf.flip();
        // Goes through write(ByteBuffer, long), so a subclass override of that method also sees
        // these writes.
        write(byteBuf, position);
    }

    /** 
     * Writes a short starting at the specified position.
     * @throws IOException 
     */
    public synchronized void writeShort(long position, short value) throws IOException {
        shortBuf.clear();
        shortBuf.putShort(value);
        shortBuf.flip();
        write(shortBuf, position);
    }

    /** 
     * Writes an int starting at the specified position.
     * @throws IOException 
     */
    public synchronized void writeInt(long position, int value) throws IOException {
        intBuf.clear();
        intBuf.putInt(value);
        intBuf.flip();
        write(intBuf, position);
    }
    
    /** 
     * Writes a long starting at the specified position.
     * @throws IOException 
     */
    public synchronized void writeLong(long position, long value) throws IOException {
        longBuf.clear();
        longBuf.putLong(value);
        longBuf.flip();
        write(longBuf, position);
    }
    
    /** 
     * Writes a double starting at the specified position.
     * @throws IOException 
     */
    public synchronized void writeDouble(long position, double value) throws IOException {
        doubleBuf.clear();
        doubleBuf.putDouble(value);
        doubleBuf.flip();
        write(doubleBuf, position);
    }

    /**
     * Transfers the whole contents of this file, from position zero, 
     * into the target channel.
     * @throws IOException 
     */
    public synchronized void transferTo(WritableByteChannel target) throws IOException {
        try {
	        // length() is the on-disk size from File, not dataSize.
	        FileChannel channel = getRaf().getChannel();
	        long size = length();
	        long pos = 0;
	        long n;
	        do {
	            n = channel.transferTo(pos, size - pos, target);
	            pos += n;
	        } while (pos < size && n > 0);
        }
        catch(DataFileClosedException e) {
        	throw e;
        }
        catch(IOException e) {
            // check for an invalid path or closed file
            checkOpen();
            throw new DataFileIOException("transferTo(): " + this, e);
        }
    }

    /**
     * Null-tolerant helpers: a null file is skipped, and delete reports false.
     */
    public static void open(IDataFile dataFile) throws IOException {
    	if(dataFile != null) {
    		dataFile.open();
    	}
    }
    
    public static void close(IDataFile dataFile) {
    	if(dataFile != null) {
    		dataFile.close();
    	}
    }
    
    public static boolean delete(IDataFile dataFile) {
    	return dataFile != null ? dataFile.delete() : false;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass()))
            .append("@").append(hashCode()).append("[ ");
        sb.append("path = ").append(path);
        sb.append(", closed = ").append(closed);
        // True while a lock object is held, even if it is no longer valid.
        sb.append(", hasLock = ").append(fileLock != null);
        sb.append(", dataSize = ").append(dataSize);
        sb.append(", headerSize = ").append(headerSize);
        sb.append("]");
        return sb.toString();
    }
}
