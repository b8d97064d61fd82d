/*
 * One batch of a folder-children query answer; all state sits in AFileVersionsEvent, and this
 * class only gives such batches their own type, apart from search batches.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * One batch of the versions of a folder's children.
 */
public class ChildrenFileVersionsEvent extends AFileVersionsEvent {

    public ChildrenFileVersionsEvent(BackupClient client, BackupQueryData backupQueryData, SecureFileVersionSet fileVersionSet,
        boolean done) {
        // The done flag passes straight through, so the last batch of a query is the one with done
        // true.
        super(client, backupQueryData, fileVersionSet, done);
    }
}
