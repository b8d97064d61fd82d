/*
 * Backup block message that can be sent through shared memory. When the block data is a
 * SharedMemoryBackupData, prepare writes the header in place inside the shared buffer, ahead of
 * the data already stored there.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.nio.shared.SharedMemoryBuffer;

import java.nio.ByteBuffer;

public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupClientMessage,
    ISharedMemoryMessage {

    public SaveBackupDataMessage() {
        super();
    }

    public SaveBackupDataMessage(BackupData backupData_) {
        super(backupData_);
    }

    @Override
    public void prepare() {
        if (backupData instanceof SharedMemoryBackupData) {
            SharedMemoryBackupData smbd = (SharedMemoryBackupData) backupData;
            SharedMemoryBuffer smb = smbd.getSharedMemoryBuffer();

            ByteBuffer buffer = smb.getBuffer();

            // The buffer must sit exactly one header size past the shared buffer's original
            // position, the gap that putMessageHeader fills below.
            assert buffer.position() - smb.getOriginalPosition() == getMessageHeaderSize(getCipher());
            smb.reset();

            putMessageHeader(buffer);
            // mark records the position just after the header.
            buffer.mark();
        }
    }

    @Override
    public SharedMemoryBuffer getSharedMemoryBuffer() {
        // Valid only for shared-memory block data; any other BackupData makes this cast throw
        // ClassCastException.
        SharedMemoryBackupData smbd = (SharedMemoryBackupData) backupData;
        return smbd.getSharedMemoryBuffer();
    }

    @Override
    public long getRemoteId() {
        return 8482720860715484748L;
    }

    private static final long serialVersionUID = 8482720860715484748L;
}
