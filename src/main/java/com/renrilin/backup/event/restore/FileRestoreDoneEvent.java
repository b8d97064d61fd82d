/*
 * Reports that restoring one file version finished for a backup entity, naming that version so
 * listeners can tell which file of the job it was.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreDoneEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;

    public FileRestoreDoneEvent(BackupEntity backupEntity, IFileVersion fileVersion) {
        super(backupEntity);
        this.fileVersion = fileVersion;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }
}
