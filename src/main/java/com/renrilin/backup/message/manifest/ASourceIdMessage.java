/*
 * Holds one source id and encodes it as a single 8-byte long in ByteBuffer's default big-endian
 * order. Subclasses add nothing but their remote id.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;

import java.nio.ByteBuffer;

/**
 * Base of the client's requests about one source's archive; the wire form is the source id as 8 bytes.
 */
public abstract class ASourceIdMessage extends ABackupMessage {

    private static final long serialVersionUID = 1L;

    private long sourceId;

    protected ASourceIdMessage() {
    }

    protected ASourceIdMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Only the first 8 bytes are read; a shorter array throws BufferUnderflowException.
        sourceId = ByteBuffer.wrap(bytes).getLong();
    }

    @Override
    public byte[] toBytes() {
        ByteBuffer buf = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        buf.putLong(sourceId);
        return buf.array();
    }

    @Override
    public int length() {
        // 64 bits / 8 = 8 bytes, the same size toBytes allocates.
        return Long.SIZE / Byte.SIZE;
    }

    @Override
    public String toString() {
        return super.toString() + "sourceId=" + sourceId;
    }
}
