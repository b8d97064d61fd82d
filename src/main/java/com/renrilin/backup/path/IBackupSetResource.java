package com.renrilin.backup.path;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.os.RootPaths;
import com.renrilin.os.metadata.IMetadataHandler;

import java.io.File;

/**
 * Resources used in a backup client's backup set.
 */
public interface IBackupSetResource {
    /**
     * Methods taking a BackupSet or a backup set id act on that set. The rest take no set argument
     * and act on the resource as a whole.
     */
    public RootPaths getRootPaths();

    public String getCachePath();

    public IMetadataHandler getMetadataHandler();

    /**
     * Updates the backup sets.
     */
    public void updateBackupSets();

    /**
     * Update the watch paths in the file watchers
     */
    public void updateWatchPaths();

    /**
     * wake up the scanning thread for this BackupSet's root path.
     */
    public void wakeupBackupScanner();

    /**
     * wake up the selection thread for this BackupSet's root path.
     */
    public void wakeupBackupSelector(WakeupCode wakeupCode);

    /**
     * Mark this BackupSet as changed and needing to be rescanned.
     */
    public void rescanDueToChange(BackupSet backupSet);

    /**
     * Mark this BackupSet as having an error requiring a complete rescan.
     */
    public void rescanDueToError(BackupSet backupSet);

    /**
     * Updates the backup frequency item for a particular backup set.
     */
    public void updateBackupFrequency(BackupSet backupSet, long backupFrequency);

    /**
     * Check this backup set for correctness
     *
     * @param fix Whether to fix issues.
     */
    public void check(BackupSet backupSet, boolean fix) throws ControlException;

    /**
     * Add a backup file to a watcher which explicitly registers the watch paths.
     */
    public void addBackupFileToManualWatcher(File backupFile) throws Exception;

    public IBackupPathsListener getBackupPathsListener();

    public ICipherPair getDefaultCipherPair128();

    /**
     * The BackupClient to use to process events etc for the passed in backup set.
     *
     * @return The BackupClient.
     */
    public BackupClient getBackupClient(long backupSetId);

    /**
     * Sends a backup event.
     */
    public void sendEvent(IBackupEvent e);
}
