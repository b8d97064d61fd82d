package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Asks the backup manager to stop the scanner.
 */
public class StopScanEvent extends ABackupEntityEvent {

    public StopScanEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
