package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.ABackupEntityEvent;

/**
 * A backup started on a client (for one backup set) or on a server, with the work left to do.
 */
public class BackupStartedEvent extends ABackupEntityEvent {

    private final int numFilesTodo;
    private final long numBytesTodo;
    private final Long backupSetId;

    public BackupStartedEvent(BackupServer server, int numFilesTodo, long numBytesTodo) {
        super(server);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
        this.backupSetId = null;
    }

    public BackupStartedEvent(BackupClient client, int numFilesTodo, long numBytesTodo, Long backupSetId) {
        super(client);
        this.numFilesTodo = numFilesTodo;
        this.numBytesTodo = numBytesTodo;
        this.backupSetId = backupSetId;
    }

    public int getNumFilesTodo() {
        return numFilesTodo;
    }

    public long getNumBytesTodo() {
        return numBytesTodo;
    }

    /**
     * @return the backup set, or null when the server sent the event
     */
    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public String toString() {
        return super.toString() + ", numFilesTodo=" + numFilesTodo + ", numBytesTodo=" + numBytesTodo
            + ", backupSetId=" + backupSetId;
    }
}
