package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.event.ABackupEntityEvent;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * A backup stopped on a client (for one backup set, with the files left for retry) or on a server.
 */
public class BackupStoppedEvent extends ABackupEntityEvent {

    private final BackupStopCode stopReasonCode;
    private final Long backupSetId;
    private final Collection<File> retries;

    public BackupStoppedEvent(BackupServer server, BackupStopCode stopReasonCode) {
        super(server);
        this.stopReasonCode = stopReasonCode;
        this.backupSetId = null;
        this.retries = Collections.emptyList();
    }

    public BackupStoppedEvent(BackupClient client, BackupStopCode stopReasonCode, Long backupSetId,
        Collection<File> retries) {
        super(client);
        this.stopReasonCode = stopReasonCode;
        this.backupSetId = backupSetId;
        this.retries = retries;
    }

    public BackupStopCode getStopReasonCode() {
        return stopReasonCode;
    }

    /**
     * A null stop code, like in BackupStoppedMessage, or a completing one means the backup is done.
     */
    public boolean isCompleted() {
        return stopReasonCode == null || stopReasonCode.isComplete();
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public Collection<File> getRetries() {
        return retries;
    }

    @Override
    public String toString() {
        return super.toString() + ", stopReasonCode=" + stopReasonCode + ", backupSetId=" + backupSetId;
    }
}
