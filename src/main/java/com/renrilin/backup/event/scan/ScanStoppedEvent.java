/*
 * Reports that the scan of one backup set ended, keyed by the set's id; completed is false when
 * the scan ended before finishing.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupSetEvent;
import com.renrilin.backup.path.ScanStats;

public class ScanStoppedEvent extends ABackupSetEvent {

    private final boolean completed;
    private final ScanStats scanStats;

    public ScanStoppedEvent(Long backupSetId, boolean completed, ScanStats scanStats) {
        super(backupSetId);
        this.completed = completed;
        // The final stats come along either way.
        this.scanStats = scanStats;
    }

    public boolean isCompleted() {
        return completed;
    }

    public ScanStats getScanStats() {
        return scanStats;
    }
}
