package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

/**
 * Sent periodically by the client with the readiness it believes the server has; the server
 * answers a mismatch with BackupReadyMessage or BackupNotReadyMessage.
 */
public final class BackupReadyCheckMessage extends ABackupReadinessMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 3022769581931270342L;

    public BackupReadyCheckMessage() {
    }

    public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
