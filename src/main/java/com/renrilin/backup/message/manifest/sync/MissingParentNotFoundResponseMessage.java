/*
 * Answers a missing-parent request with the child's secure backup file, stored after the timestamp
 * at position 1.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.manifest.SecureBackupFile;

/**
 * The server's answer to MissingParentNotFoundMessage: the child's backup file.
 */
public final class MissingParentNotFoundResponseMessage extends ABackupSyncMessage implements
        IBackupServerSyncMessage {
    private static final long serialVersionUID = 2738566046357062893L;

    private static final int BACKUP_FILE_INDEX = 1;

    public MissingParentNotFoundResponseMessage() {
    }

    public MissingParentNotFoundResponseMessage(long timestamp, SecureBackupFile secureBackupFile) {
        super(new Object[] { Long.valueOf(timestamp), secureBackupFile });
    }

    public SecureBackupFile getSecureBackupFile() {
        return (SecureBackupFile) super.get(BACKUP_FILE_INDEX);
    }

    /**
     * Reports the class's serialVersionUID as its remote id, so changing that constant also
     * changes the id this message is known by.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
