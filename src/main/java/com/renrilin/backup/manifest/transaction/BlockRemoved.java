/*
 * Records that a block was removed, as a transaction with type code 5 and the null file id. Its
 * 12-byte payload is the 8-byte block number followed by 4 zero filler bytes. The ByteBuffer
 * constructor reads the same fields in the same order after the base header, so the writer and the
 * reader must change together.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Store {@link com.renrilin.backup.manifest.Manifest} transaction when a block is removed
 */
@SuppressWarnings( { "serial" })
public class BlockRemoved extends Transaction implements Comparable<BlockRemoved> {

    public final static byte TYPE = (byte) 5;
    private static final long serialVersionUID = -4677836487076092061L;

    private static final int FILLER_SIZE = 4;
    private static final byte[] FILLER = new byte[FILLER_SIZE];

    private final long blockNumber;

    public BlockRemoved(final long timestamp, final long blockNumber) {
        super(timestamp, FileId.NULL_ID);
        this.blockNumber = blockNumber;
    }

    public BlockRemoved(final byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public BlockRemoved(final ByteBuffer buf) {
        super(buf);
        blockNumber = buf.getLong();
        // Skipping the filler leaves the buffer at the start of whatever record follows.
        final int pos = buf.position();
        ((Buffer) buf).position(pos + FILLER_SIZE);
    }

    public long getBlockNumber() {
        return blockNumber;
    }

    @Override
    public byte getTxType() {
        return TYPE;
    }

    // Orders by ascending timestamp, then by block number, so two removals at the same time still
    // have a fixed order.
    public int compareTo(final BlockRemoved another) {
        final long tz1 = getTimestamp();
        final long tz2 = another.getTimestamp();
        int i;
        if (tz1 < tz2) {
            i = -1;
        } else if (tz1 == tz2) {
            i = 0;
        } else {
            i = 1;
        }
        return (i == 0) ? new Long(blockNumber).compareTo(new Long(another.blockNumber)) : i;
    }

    @Override
    protected void toByteBuffer(final ByteBuffer buf) {
        buf.putLong(blockNumber);
        buf.put(FILLER);
    }

    // The empty field after the block number gives the same field count as record strings with two
    // payload values.
    public String toTLRecordString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toTLRecordString());
        buffer.append(",").append(blockNumber);
        buffer.append(",");
        buffer.append("]");
        return buffer.toString();
    }

    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("BlockRemoved[");
        buffer.append(super.toString());
        buffer.append(", blockNumber = ").append(blockNumber);
        buffer.append("]");
        return buffer.toString();
    }

    // Round-trips one record through bytes; the match check compares only the timestamp and the
    // block number.
    public static void main(final String[] args) {
        final BlockRemoved br = new BlockRemoved(1, 2);
        final byte[] bytes = br.toBytes();
        final BlockRemoved after = new BlockRemoved(bytes);
        System.out.println("match: " + (br.compareTo(after) == 0));
    }

}
