/*
 * Reports that a backup entity ran out of space, carrying the out-of-space stats at construction
 * time; the stats object is kept by reference, not copied.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.OutOfSpaceStats;

public class OutOfSpaceEvent extends ABackupEntityEvent {

    private final OutOfSpaceStats outOfSpaceStats;

    public OutOfSpaceEvent(BackupEntity backupEntity, OutOfSpaceStats outOfSpaceStats) {
        super(backupEntity);
        this.outOfSpaceStats = outOfSpaceStats;
    }

    public OutOfSpaceStats getOutOfSpaceStats() {
        return outOfSpaceStats;
    }
}
