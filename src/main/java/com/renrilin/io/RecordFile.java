/*
 * Treats a DataFile as a header of headerSize bytes followed by fixed-size records, and keeps
 * numRecords in step with writes at or past the end. Record n lives at headerSize + n *
 * recordSize; getRecordPosition and getEmptyPosition compute this from the current count. Opening
 * and init trim any partial trailing record, so the contents size stays a multiple of recordSize.
 * Reads go through one shared readRecordBuffer and record writes through one shared
 * writeRecordBuffer. The public record methods are synchronized on the instance.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RecordFile extends DataFile {

    private static final Logger log = Logger.getLogger(RecordFile.class.getName());

    protected final int recordSize;

    // initialized during init
    protected long numRecords;

    private final ByteBuffer readRecordBuffer;
    /**
     * Subclasses fill this buffer and leave it in read mode; the writeRecord methods write its
     * remaining bytes.
     */
    protected final ByteBuffer writeRecordBuffer;

    //---------------------------------------------------------------

    public RecordFile(String path, int recordSize) {
        this(path, recordSize, 0);
    }

    public RecordFile(String path, int recordSize, int headerSize) {
        super(path, headerSize);
        this.recordSize = recordSize;
        readRecordBuffer = ByteBuffer.allocate(this.recordSize);
        writeRecordBuffer = ByteBuffer.allocate(this.recordSize);
    }

    public synchronized int getRecordSize() {
        return recordSize;
    }

    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        // Only the first open checks the size, so calling open on an already open file does
        // nothing.
        if (!isOpen()) {
            super.open();
            confirmContentsSize();
        }
        return this;
    }

    public synchronized long getNumRecords() {
        return numRecords;
    }

    protected void init() throws IOException {
        super.init();
        confirmContentsSize();
        numRecords = getContentsSize() / recordSize;
    }

    protected void confirmContentsSize() throws IOException {
        final long contentsSize = getContentsSize();
        // if file isn't really a multiple of (recordSize) bytes, try to fix it automagically
        if (contentsSize % recordSize != 0) {
            // Example: recordSize 16 and contentsSize 100 give 6 whole records, so the file is cut
            // to headerSize + 96.
            final long num = contentsSize / recordSize;
            final long newContentsSize = num * recordSize;
            this.truncate(getHeaderSize() + newContentsSize);
            // let's go ahead and make sure that that worked...
            final String msg = "File mod does not match!  Truncated to newContentsSize=" + newContentsSize + ", oldContentsSize=" + contentsSize + ", " + this;
            log.warn(msg, new DebugException(msg)); // have an exception to make sure the stack trace is logged and not too hard to find
            // Reading the size back confirms the truncate took effect; a remaining mismatch is
            // thrown rather than logged.
            if (getContentsSize() % recordSize != 0) {
                throw new DebugRuntimeException("File mod does not match AFTER attempting to truncate! " + this);
            }
        }
    }

    public synchronized void truncateRecords(long numberToRemove) throws IOException {
        // Removing as many records as exist, or more, keeps none. For example, 10 records minus 3
        // keeps 7 and truncates to 7 * recordSize + headerSize.
        final long keptRecords = (numberToRemove < numRecords) ? (numRecords - numberToRemove) : 0;
        truncate(recordSize * keptRecords + headerSize);
    }

    public synchronized void truncateRecordsFromRecordNum(long recordNum) throws IOException {
        // Out-of-range record numbers are ignored; otherwise that record and all records after it
        // are cut.
        if (recordNum >= 0 && recordNum < numRecords) {
            truncate(getRecordPosition(recordNum));
        }
    }

    public synchronized byte[] getContents(long startRecordNum, int numRecords) throws IOException {
        return getContents(getRecordSize(), startRecordNum, numRecords);
    }

    public synchronized byte[] getContents(int recordSize, long startRecordNum, int numRecords) throws IOException {
        // Each record is read into the shared readRecordBuffer, and its first recordSize bytes are
        // copied before the next read overwrites it. Record positions still use the field record
        // size.
        final ByteBuffer buf = ByteBuffer.allocate(numRecords * recordSize);
        final long end = startRecordNum + numRecords;
        for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
            buf.put(getRecord(recordNum).array(), 0, recordSize);
        }
        return buf.array();
    }

    public synchronized void writeRecordAtEnd() throws IOException {
        write(writeRecordBuffer);
    }

    public synchronized void writeRecordAtPosition(long position) throws IOException {
        write(writeRecordBuffer, position);
    }

    public synchronized void writeRecordForRecordNumber(long recordNum) throws IOException {
        final long position = getRecordPosition(recordNum);
        write(writeRecordBuffer, position);
    }

    public synchronized void write(ByteBuffer src, long position) throws IOException {
        long additionalRecords = 0;
        // Only writes starting at or past the end add records. For example, recordSize 16, header
        // 8 and 4 records put the end at 72, so 32 bytes written at 88 count (16 + 32) / 16 = 3
        // records, the skipped gap included.
        if (position >= getEmptyPosition()) {
            final int rem = src.remaining();
            if (rem == 0 && src.capacity() > 0) {
                throw new DebugRuntimeException("Buffer being written has ZERO REMAINING! " + src + ", " + this);
            }
            if (rem % recordSize != 0) {
                throw new DebugRuntimeException("Additional bytes mod doesn't match!! " + src + ", " + this);
            }
            additionalRecords = (position - getEmptyPosition() + rem) / recordSize;
        }
        // The count rises only after the write returns, so a throwing write leaves numRecords
        // unchanged.
        super.write(src, position);
        if (additionalRecords > 0) {
            numRecords += additionalRecords;
        }
    }

    public synchronized void write(ByteBuffer src) throws IOException {
        write(src, getEmptyPosition());
    }

    //---------------------------------------------------------------

    protected final long getRecordPosition(long recordNum) {
        return (recordSize * recordNum) + headerSize;
    }

    protected final long getEmptyPosition() {
        return (recordSize * numRecords) + headerSize;
    }

    protected final ByteBuffer getRecord(long recordNum) throws IOException {
        return getRecordAtPosition(getRecordPosition(recordNum));
    }

    protected final ByteBuffer getRecordAtPosition(long position) throws IOException {
        // the buffer returned is left in read-mode
        ((Buffer) readRecordBuffer).clear();
        super.get(readRecordBuffer, position);
        ((Buffer) readRecordBuffer).flip();
        return readRecordBuffer;
    }

    //---------------------------------------------------------------

    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        buffer.append(", recordSize = ").append(recordSize);
        buffer.append(", numRecords = ").append(numRecords);
        buffer.append("]");
        return buffer.toString();
    }

}
