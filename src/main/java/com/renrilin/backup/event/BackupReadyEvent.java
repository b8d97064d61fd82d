/*
 * Signals that a backup entity is ready; it carries only that entity.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;

public class BackupReadyEvent extends ABackupEntityEvent {

    public BackupReadyEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
