package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

import java.nio.ByteBuffer;

/**
 * Asks the server to migrate the source's archive to the current manifest format.
 */
public final class MigrateManifestMessage extends ABackupMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 3464412409452935245L;

    private long sourceId;

    public MigrateManifestMessage() {
    }

    public MigrateManifestMessage(long sourceId) {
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
