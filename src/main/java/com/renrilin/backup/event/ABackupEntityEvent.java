package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.event.Event;

/**
 * Base of the events that a backup client or server sends about itself.
 */
public abstract class ABackupEntityEvent extends Event implements IBackupEvent {

    protected ABackupEntityEvent(BackupEntity backupEntity) {
        super(backupEntity);
    }

    public BackupEntity getBackupEntity() {
        return (BackupEntity) getSource();
    }
}
