/*
 * Reports that one file version finished backing up, together with the delta block stats of that
 * transfer. The constructor accepts only a BackupClient as source, so only clients send this
 * event.
 */
package com.renrilin.backup.event.backup;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.save.delta.DeltaBlockStats;

public class FileBackupDoneEvent extends ABackupEntityEvent {

    private final IFileVersion fileVersion;
    private final DeltaBlockStats deltaBlockStats;

    /**
     * Both values are stored as given, with no null checks.
     */
    public FileBackupDoneEvent(BackupClient client, IFileVersion fileVersion, DeltaBlockStats deltaBlockStats) {
        super(client);
        this.fileVersion = fileVersion;
        this.deltaBlockStats = deltaBlockStats;
    }

    public IFileVersion getFileVersion() {
        return fileVersion;
    }

    public DeltaBlockStats getDeltaBlockStats() {
        return deltaBlockStats;
    }
}
