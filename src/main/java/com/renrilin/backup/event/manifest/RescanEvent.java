package com.renrilin.backup.event.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * Asks for the backup sets that use the client's target to be scanned again.
 */
public class RescanEvent extends ABackupEntityEvent {

    private final long targetGuid;

    public RescanEvent(BackupClient client) {
        super(client);
        this.targetGuid = client.getTargetId();
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    /**
     * A client's rescan request is not delayed.
     */
    public long getDelayMs() {
        return 0L;
    }
}
