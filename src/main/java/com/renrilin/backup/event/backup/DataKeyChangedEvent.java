package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * The client's data key changed. When the checksums did not match, the archive at the manifest
 * path was deleted.
 */
public class DataKeyChangedEvent extends ABackupEntityEvent {

    private final boolean match;
    private final String manifestPath;

    public DataKeyChangedEvent(BackupServer server, boolean match, String manifestPath) {
        super(server);
        this.match = match;
        this.manifestPath = manifestPath;
    }

    public boolean isMatch() {
        return match;
    }

    public String getManifestPath() {
        return manifestPath;
    }
}
