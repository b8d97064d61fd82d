/*
 * Sends a source id with a required flag as a 9-byte record: the 8-byte id followed by one flag
 * byte, read back in the same order.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

import java.nio.ByteBuffer;

public final class MaintainArchiveMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private long sourceId;
    private boolean required;

    public MaintainArchiveMessage() {
        super();
    }

    public MaintainArchiveMessage(long sourceId_, boolean required_) {
        super();
        sourceId = sourceId_;
        required = required_;
    }

    public long getSourceId() {
        return sourceId;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void fromBytes(byte[] bytes_) {
        ByteBuffer buf = ByteBuffer.wrap(bytes_);
        sourceId = buf.getLong();
        // The flag travels through com.renrilin.io.Byte in both directions, so writer and reader
        // share one boolean encoding.
        required = com.renrilin.io.Byte.toBoolean(buf.get());
    }

    @Override
    public byte[] toBytes() {
        // Long.SIZE / Byte.SIZE + 1 = 8 + 1 = 9 bytes.
        ByteBuffer buf = ByteBuffer.allocate(Long.SIZE / Byte.SIZE + 1);
        buf.putLong(sourceId);
        buf.put(com.renrilin.io.Byte.fromBoolean(required));
        buf.flip();
        return buf.array();
    }

    @Override
    public long getRemoteId() {
        return 2195643505465632253L;
    }

    private static final long serialVersionUID = 2195643505465632253L;
}
