/*
 * Reports new scan stats for one backup set, keyed by the set's id rather than by a backup entity.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupSetEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStatsChangedEvent extends ABackupSetEvent {

    private final ScanStats scanStats;

    public ScanStatsChangedEvent(Long backupSetId, ScanStats scanStats) {
        super(backupSetId);
        this.scanStats = scanStats;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }
}
