package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Base of the answers to a browse or search query, carrying the query they answer.
 */
public abstract class ABackupQueryEvent extends ABackupEntityEvent {

    private final BackupQueryData backupQueryData;

    protected ABackupQueryEvent(BackupClient client, BackupQueryData backupQueryData) {
        super(client);
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }
}
