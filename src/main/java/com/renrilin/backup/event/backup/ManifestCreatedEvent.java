/*
 * Reports that a manifest was created for a backup entity, carrying the path of that manifest as
 * given by whoever raised the event.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;

public class ManifestCreatedEvent extends ABackupEntityEvent {

    private final String manifestPath;

    public ManifestCreatedEvent(BackupEntity backupEntity, String manifestPath) {
        super(backupEntity);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
