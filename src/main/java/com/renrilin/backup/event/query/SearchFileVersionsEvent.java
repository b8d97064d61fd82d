/*
 * One batch of a search answer; the state lives in AFileVersionsEvent, and this class gives search
 * batches their own type, apart from folder-children batches.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * One batch of the versions a search found.
 */
public class SearchFileVersionsEvent extends AFileVersionsEvent {

    public SearchFileVersionsEvent(BackupClient client, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
        boolean done) {
        super(client, backupQueryData, fileVersionSet, done);
    }
}
