/*
 * Extends the archive properties with client-side values: per-backup-set timestamps under keys
 * suffixed with the set id, a remote manifest size, two sync-cache positions and a verify-blocks
 * maintenance flag. Per-set keys are built by appending "_" and the id to a base name, and each
 * clearAll method drops every key sharing that base through the parent's prefix removal. The
 * overridden clear() and initDefaults() hooks zero the sync-cache positions and turn verify-blocks
 * off before the parent's store() writes the file.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;

import java.io.File;

public final class BackupClientProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 3024170029057623487L;
    private static final Logger log = Logger.getLogger(BackupClientProperties.class.getName());

    public BackupClientProperties(File propsFile) {
        super(propsFile);
    }

    /**
     * Zeroes the sync-cache positions first because super.clear() ends with store(); setting them
     * afterwards would leave the file behind until the next write.
     */
    @Override
    public void clear() {
        this.setFmfEntryNumber(0);
        this.setBmfRecordNumber(0L);
        super.clear();
    }

    /**
     * Parent defaults first, then verify-blocks off; reset() runs this before clear().
     */
    @Override
    protected void initDefaults() {
        super.initDefaults();
        this.setVerifyBlocks(false);
    }

    // ////////////////////////////////////////////////
    // Backup specific properties
    // ////////////////////////////////////////////////

    public final long getNextBackupTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getNextBackupTimestampKey(backupSetId), -1L);
    }

    public final BackupClientProperties setNextBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getNextBackupTimestampKey(backupSetId), value);
        return this;
    }

    private String getNextBackupTimestampKey(long backupSetId) {
        return getSetKey(Keys.nextBackupTimestamp, backupSetId);
    }

    /**
     * Removes every key that starts with "nextBackupTimestamp", not only the suffixed per-set
     * keys.
     */
    public void clearAllNextBackupTimestamps() {
        clearAllStartingWith(Keys.nextBackupTimestamp);
    }

    /**
     * Overloads the parent's set-independent getter; this one reads "lastBackupTimestamp_<id>",
     * with -1L passed as the default for a missing key.
     */
    public final long getLastBackupTimestamp(long backupSetId) {
        long lastBackupTimestamp = utils.getTimeFromDate(getLastBackupTimestampKey(backupSetId), -1L);
        return lastBackupTimestamp;
    }

    public final BackupClientProperties setLastBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getLastBackupTimestampKey(backupSetId), value);
        return this;
    }

    public final void clearLastBackupTimestamp(long backupSetId) {
        remove(getLastBackupTimestampKey(backupSetId));
    }

    private String getLastBackupTimestampKey(long backupSetId) {
        return getSetKey(BackupArchiveProperties.Keys.lastBackupTimestamp, backupSetId);
    }

    /**
     * Because the prefix is the parent's base key, this also removes the unsuffixed
     * lastBackupTimestamp written by the inherited setLastBackupTimestamp(long).
     */
    public void clearAllLastBackupTimestamps() {
        clearAllStartingWith(BackupArchiveProperties.Keys.lastBackupTimestamp);
    }

    public final long getLastCompletedBackupTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getLastCompletedBackupTimestampKey(backupSetId), -1L);
    }

    public final BackupClientProperties setLastCompletedBackupTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getLastCompletedBackupTimestampKey(backupSetId), value);
        return this;
    }

    public final void clearLastCompletedBackupTimestamp(long backupSetId) {
        remove(getLastCompletedBackupTimestampKey(backupSetId));
    }

    private String getLastCompletedBackupTimestampKey(long backupSetId) {
        return getSetKey(BackupArchiveProperties.Keys.lastCompletedBackupTimestamp, backupSetId);
    }

    /**
     * Also removes the parent's unsuffixed lastCompletedBackupTimestamp key, for the same prefix
     * reason as clearAllLastBackupTimestamps.
     */
    public void clearAllLastCompletedBackupTimestamps() {
        clearAllStartingWith(BackupArchiveProperties.Keys.lastCompletedBackupTimestamp);
    }

    public final long getResumeTimestamp(long backupSetId) {
        return utils.getTimeFromDate(getResumeTimestampKey(backupSetId), -1L);
    }

    public final BackupClientProperties setResumeTimestamp(long backupSetId, long value) {
        utils.setDateFromTime(getResumeTimestampKey(backupSetId), value);
        return this;
    }

    private String getResumeTimestampKey(long backupSetId) {
        return getSetKey(Keys.resumeTimestamp, backupSetId);
    }

    /**
     * For example, key "resumeTimestamp" with id 42 gives "resumeTimestamp_42", and id -3 gives
     * "resumeTimestamp_-3".
     */
    private String getSetKey(String key, long backupSetId) {
        return key + "_" + backupSetId;
    }

    public void clearAllResumeTimestamps() {
        clearAllStartingWith(Keys.resumeTimestamp);
    }

    // ////////////////////////////////////////////////
    // Backup specific properties
    // ////////////////////////////////////////////////

    public final long getRemoteManifestSize() {
        return utils.getOptionalLong(Keys.remoteManifestSize, 0L);
    }

    public final BackupClientProperties setRemoteManifestSize(long value) {
        setProperty(Keys.remoteManifestSize, String.valueOf(value));
        return this;
    }

    // ////////////////////////////////////////////////
    // Sync cache properties
    // ////////////////////////////////////////////////

    public final long getBmfRecordNumber() {
        // The sync-cache positions read 0 when absent, the same value clear() writes.
        return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0);
    }

    public final BackupClientProperties setBmfRecordNumber(long value) {
        log.debug("Setting bmfRecordNumber to " + value + ", " + this.getPath());
        setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(value));
        return this;
    }

    public final int getFmfEntryNumber() {
        return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
    }

    public final BackupClientProperties setFmfEntryNumber(int value) {
        log.debug("Setting fmfEntryNumber to " + value + ", " + this.getPath());
        setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(value));
        return this;
    }

    // ////////////////////////////////////////////////
    // Client-specific properties
    // ////////////////////////////////////////////////

    public final boolean isVerifyBlocks() {
        // Stored under "maintenance.verifyBlocks", which starts with the parent's maintenance
        // prefix and so appears in getMaintenanceProps; false is passed as the default for a
        // missing key.
        return utils.getOptionalBoolean(Keys.Maintenance.maintenanceVerifyBlocks, false);
    }

    public final BackupClientProperties setVerifyBlocks(boolean value) {
        log.info("Setting MAINT VERIFY BLOCKS to " + value + ", " + this.getPath());
        setProperty(Keys.Maintenance.maintenanceVerifyBlocks, String.valueOf(value));
        return this;
    }

    /**
     * Private and named like the parent's Keys, so inside this class the simple name Keys resolves
     * here, and parent keys have to be written as BackupArchiveProperties.Keys.
     */
    private interface Keys {
        String nextBackupTimestamp = "nextBackupTimestamp"; //$NON-NLS-1$
        String resumeTimestamp = "resumeTimestamp"; //$NON-NLS-1$
        String remoteManifestSize = "remoteManifestSize"; //$NON-NLS-1$

        public interface SyncCache {
            String bmfRecordNumber = "syncCache.bmfRecordNumber"; //$NON-NLS-1$
            String fmfEntryNumber = "syncCache.fmfEntryNumber"; //$NON-NLS-1$
        }

        interface Maintenance {
            String maintenanceVerifyBlocks = "maintenance.verifyBlocks"; //$NON-NLS-1$
        }
    }
}
