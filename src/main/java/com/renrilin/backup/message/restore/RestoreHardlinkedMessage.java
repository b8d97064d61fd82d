/*
 * Client priority message whose whole body is one FileId serialized as exactly 16 bytes; fromBytes
 * reads back what toBytes writes.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.IPriorityMessage;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class RestoreHardlinkedMessage extends ABackupMessage implements ISecureBackupClientMessage,
        IPriorityMessage {
    private static final long serialVersionUID = -3354126853474139185L;

    private FileId fileId;

    public RestoreHardlinkedMessage() {
    }

    public RestoreHardlinkedMessage(FileId fileId) {
        this.fileId = fileId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public void setFileId(FileId fileId) {
        this.fileId = fileId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        // Reads the id as MD5-sized bytes, matching the 16 bytes toBytes writes; anything after
        // them is not read.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
    }

    @Override
    public byte[] toBytes() {
        // Sized for one 16-byte id. A null fileId throws NullPointerException, and a longer id
        // array throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.put(fileId.array());
        ((Buffer)buf).flip();
        return buf.array();
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
