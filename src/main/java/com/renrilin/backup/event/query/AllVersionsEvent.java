/*
 * Carries the answer to an all-versions query as one whole version set, with no batching or done
 * flag, along with the query it answers.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class AllVersionsEvent extends ABackupQueryEvent {

    private final VersionSet versionSet;

    public AllVersionsEvent(BackupClient client, BackupQueryData backupQueryData, VersionSet versionSet) {
        super(client, backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return versionSet;
    }
}
