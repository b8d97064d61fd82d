/*
 * Marks, for the given client, that manifest validation finished; it carries no result data.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationDoneEvent extends ABackupEntityEvent {

    public ManifestValidationDoneEvent(BackupClient client) {
        super(client);
    }
}
