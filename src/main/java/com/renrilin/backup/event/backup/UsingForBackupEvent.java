/*
 * Tells listeners whether a backup entity is now used for backup; the flag is fixed at
 * construction and read through isUsing.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class UsingForBackupEvent extends ABackupEntityEvent {

    private final boolean using;

    public UsingForBackupEvent(BackupEntity backupEntity, boolean using) {
        super(backupEntity);
        this.using = using;
    }

    public boolean isUsing() {
        return using;
    }
}
