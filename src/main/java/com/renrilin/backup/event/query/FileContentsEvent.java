package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Progress or final count of the files under a folder; FileContents tells whether it is done.
 */
public class FileContentsEvent extends ABackupQueryEvent {

    private final FileContents fileContents;

    public FileContentsEvent(BackupClient client, BackupQueryData backupQueryData, FileContents fileContents) {
        super(client, backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return fileContents;
    }
}
