/*
 * Carries only the id of the backup set whose paths changed.
 */
package com.renrilin.backup.event;

public class BackupSetPathsChangedEvent extends ABackupSetEvent {

    public BackupSetPathsChangedEvent(Long backupSetId) {
        super(backupSetId);
    }
}
