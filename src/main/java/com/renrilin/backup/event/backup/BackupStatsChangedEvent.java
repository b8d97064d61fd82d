/*
 * Signals that a backup entity's stats changed. The event carries no figures of its own, only the
 * entity.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class BackupStatsChangedEvent extends ABackupEntityEvent {

    public BackupStatsChangedEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }
}
