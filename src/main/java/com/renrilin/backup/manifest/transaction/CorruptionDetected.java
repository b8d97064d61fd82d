/*
 * Records detected archive damage as a transaction of type 8 with the null file id, carrying how
 * many files were removed and how many blocks were bad. The payload is a 4-byte int then an 8-byte
 * long, 12 bytes in all, the same payload size the other transactions write.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Represents something wrong on the archive
 */
@SuppressWarnings( { "serial" })
public class CorruptionDetected extends Transaction {

    public final static byte TYPE = (byte) 8;
    private static final long serialVersionUID = -4677836487076092061L;

    private final int numFilesRemoved;
    private final long numBadBlocks;

    public CorruptionDetected(final long timestamp, final int numFilesRemoved, final long numBadBlocks) {
        super(timestamp, FileId.NULL_ID);
        this.numFilesRemoved = numFilesRemoved;
        this.numBadBlocks = numBadBlocks;
    }

    public CorruptionDetected(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public CorruptionDetected(final ByteBuffer buf) {
        super(buf);
        // The int must be read before the long, mirroring toByteBuffer; swapping the order on
        // either side would misread both counts.
        numFilesRemoved = buf.getInt();
        numBadBlocks = buf.getLong();
    }

    public int getNumFilesRemoved() {
        return numFilesRemoved;
    }

    public long getNumBadBlocks() {
        return numBadBlocks;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.putInt(numFilesRemoved);
        buf.putLong(numBadBlocks);
    }

    // Appends both counts as the two payload fields after the base fields, then ends with a
    // closing bracket.
    public String toTLRecordString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(numFilesRemoved);
        buffer.append(",").append(numBadBlocks);
        buffer.append("]");
        return buffer.toString();
    }  
    
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("CorruptionDetected[");
        buffer.append(super.toString());
        buffer.append(", numFilesRemoved = ").append(numFilesRemoved);
        buffer.append(", numBadBlocks = ").append(numBadBlocks);
        buffer.append("]");
        return buffer.toString();
    }
}
