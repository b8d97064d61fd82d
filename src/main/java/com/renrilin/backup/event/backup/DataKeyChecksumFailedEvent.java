package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The data key checksum the source synced does not match the one kept with the archive.
 */
public class DataKeyChecksumFailedEvent extends ABackupEntityEvent {

    private final String manifestPath;

    public DataKeyChecksumFailedEvent(BackupServer server, String manifestPath) {
        super(server);
        this.manifestPath = manifestPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
