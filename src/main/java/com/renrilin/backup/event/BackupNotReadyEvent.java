/*
 * Reports that a backup client or server is not ready and says why. The code is of the kind
 * BackupNotReadyRules.getBackupNotReadyCode returns.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;

public class BackupNotReadyEvent extends ABackupEntityEvent {

    private final BackupNotReadyCode notReadyCode;

    public BackupNotReadyEvent(BackupEntity backupEntity, BackupNotReadyCode notReadyCode) {
        super(backupEntity);
        this.notReadyCode = notReadyCode;
    }

    public BackupNotReadyCode getNotReadyCode() {
        return notReadyCode;
    }

    @Override
    public String toString() {
        // Appends the reason code to the base event's text.
        return super.toString() + ", notReadyCode=" + notReadyCode;
    }
}
