/*
 * Carries only the id of the backup set whose destinations changed.
 */
package com.renrilin.backup.event;

public class BackupSetDestinationsChangedEvent extends ABackupSetEvent {

    public BackupSetDestinationsChangedEvent(Long backupSetId) {
        super(backupSetId);
    }
}
