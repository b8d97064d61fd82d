/*
 * Signals that a backup entity's backup was cleared; the event holds only that entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupClearedEvent extends ABackupEntityEvent {

    public BackupClearedEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
