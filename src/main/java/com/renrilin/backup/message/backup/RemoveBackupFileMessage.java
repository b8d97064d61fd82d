/*
 * Names a file by id and a timestamp for removal, and encodes both into a fixed-size buffer that
 * holds the id first and then the timestamp.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Removes a file from the archive as of a timestamp. The wire form is the 16-byte file id followed
 * by the 8-byte timestamp.
 */
public final class RemoveBackupFileMessage extends ABackupMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = -8361232786937961410L;

    private FileId fileId;
    private long timestamp;

    public RemoveBackupFileMessage() {
    }

    public RemoveBackupFileMessage(FileId fileId, long timestamp) {
        this.fileId = fileId;
        this.timestamp = timestamp;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // getMD5Bytes consumes the id's bytes from the buffer, so getLong then reads the 8 bytes
        // after them; this read order must match toBytes.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        timestamp = buf.getLong();
    }

    @Override
    public byte[] toBytes() {
        // Sizing the buffer by length() makes array() return exactly the written bytes with no
        // slack.
        ByteBuffer buf = ByteBuffer.allocate(length());
        buf.put(fileId.array());
        buf.putLong(timestamp);
        return buf.array();
    }

    @Override
    public int length() {
        // MD5Value.LENGTH plus 64 / 8 = 8 bytes for the long, 24 bytes in all with a 16-byte id.
        return MD5Value.LENGTH + Long.SIZE / Byte.SIZE;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "fileId=" + fileId + ", timestamp=" + timestamp;
    }
}
