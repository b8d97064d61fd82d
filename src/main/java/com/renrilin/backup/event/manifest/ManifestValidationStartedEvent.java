/*
 * Marks, for the given client, that manifest validation began; it carries no other data.
 */
package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestValidationStartedEvent extends ABackupEntityEvent {

    public ManifestValidationStartedEvent(BackupClient client) {
        super(client);
    }
}
