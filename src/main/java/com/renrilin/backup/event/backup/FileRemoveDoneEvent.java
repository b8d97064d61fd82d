/*
 * Reports that a file's removal is done and holds that backup file. Only a BackupClient can be the
 * source.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IBackupFile;

public class FileRemoveDoneEvent extends ABackupEntityEvent {

    private final IBackupFile backupFile;

    public FileRemoveDoneEvent(BackupClient client, IBackupFile backupFile) {
        super(client);
        this.backupFile = backupFile;
    }

    public IBackupFile getBackupFile() {
        return backupFile;
    }
}
