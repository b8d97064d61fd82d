package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * Base of the file-version answers, which come in batches; done tells whether a batch is the last.
 */
public abstract class AFileVersionsEvent extends ABackupQueryEvent {

    private final SecureFileVersionSet fileVersionSet;
    private final boolean done;

    protected AFileVersionsEvent(BackupClient client, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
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
