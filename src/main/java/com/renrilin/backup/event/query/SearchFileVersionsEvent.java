package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * One batch of the answer; done tells whether it is the last.
 */
public class SearchFileVersionsEvent extends ABackupQueryEvent {

    private final SecureFileVersionSet fileVersionSet;
    private final boolean done;

    public SearchFileVersionsEvent(BackupClient client, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
        boolean done) {
        super(client, backupQueryData);
        this.fileVersionSet = fileVersionSet;
        this.done = done;
    }

    public SecureFileVersionSet getFileVersionSet() {
        return fileVersionSet;
    }

    public boolean isDone() {
        return done;
    }
}
