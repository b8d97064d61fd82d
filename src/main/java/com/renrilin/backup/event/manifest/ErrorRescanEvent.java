package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Asks for the error paths of a backup set to be scanned again.
 */
public class ErrorRescanEvent extends ABackupEntityEvent {

    private final Long backupSetId;

    public ErrorRescanEvent(BackupClient client, Long backupSetId) {
        super(client);
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }
}
