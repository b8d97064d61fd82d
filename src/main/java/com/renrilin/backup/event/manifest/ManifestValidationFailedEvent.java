/*
 * Marks, for the given client, that manifest validation failed; it carries no further detail.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationFailedEvent extends ABackupEntityEvent {

    public ManifestValidationFailedEvent(BackupClient client) {
        super(client);
    }
}
