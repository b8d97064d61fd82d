/*
 * Carries only the id of the backup set whose retention policy changed.
 */
package com.renrilin.backup.event;

public class BackupSetRetentionPolicyChangedEvent extends ABackupSetEvent {

    public BackupSetRetentionPolicyChangedEvent(Long backupSetId) {
        super(backupSetId);
    }
}
