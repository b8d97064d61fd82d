package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

import java.nio.ByteBuffer;

/**
 * Asks the server to clear the source's archive; the answer is ClearManifestResultMessage.
 */
public final class ClearManifestMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 5378004949421986633L;

    private long sourceId;

    public ClearManifestMessage() {
    }

    public ClearManifestMessage(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getSourceId() {
        return sourceId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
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
        return Long.SIZE / Byte.SIZE;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "sourceId=" + sourceId;
    }
}
