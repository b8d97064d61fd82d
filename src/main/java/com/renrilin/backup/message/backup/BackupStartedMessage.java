/*
 * Signals that a client backup started; the receiver reads nothing from it and calls backupStarted
 * with null.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.messaging.message.EmptyMessage;

/**
 * Payload-free notice that the client started sending a backup.
 */
public final class BackupStartedMessage extends EmptyMessage implements IBackupClientMessage {

    private static final long serialVersionUID = 1877410412566470930L;

    public BackupStartedMessage() {
    }

    @Override
    public long getRemoteId() {
        // The remote id is the same number as serialVersionUID.
        return serialVersionUID;
    }
}
