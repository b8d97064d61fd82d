/*
 * Reports that a scan of one backup set began, keyed by the set's id.
 */
package com.renrilin.backup.event.scan;

import com.renrilin.backup.event.ABackupSetEvent;

public class ScanStartedEvent extends ABackupSetEvent {

    public ScanStartedEvent(Long backupSetId) {
        super(backupSetId);
    }
}
