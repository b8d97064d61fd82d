/*
 * Extends the shared backup statistics with client-side detail. It keeps per-backup-set
 * FileTodoStats in a map, four Duration timers, delta block counts for the session, a remote
 * manifest size and an optional sync progress snapshot. Entries in the per-set map are created on
 * first lookup. Loops over the sets work on a copied list taken under the map's lock, so they
 * don't hold the lock while calling into each entry. Progress logging for a set goes through
 * toProgressString, which draws on that set's FileTodoStats. The Duration timers and the session
 * delta block counts are reset only by resetBackupRunStats.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BackupClientStats extends BackupStats {

    private static final long serialVersionUID = 969777326893923251L;

    private static final Logger log = Logger.getLogger(BackupClientStats.class.getName());

    /**
     * Keyed by backup set id; every access synchronizes on this map itself, so any new access path
     * must do the same.
     */
    private final HashMap<Long, FileTodoStats> fileTodoStats;

    private long remoteManifestSize;

    private SyncProgressStats syncProgressStats;

    /**
     * The timers and the delta block stats are final and reset in place, so references handed out
     * by the getters stay valid across backup runs.
     */
    private final Duration readDuration;

    private final Duration deltaDuration;

    private final Duration compressDuration;

    private final Duration encryptDuration;

    private final DeltaBlockStats sessionDeltaBlockStats;

    public BackupClientStats(long sourceId, long targetId) {
        super(sourceId, targetId, true);
        this.fileTodoStats = new HashMap<Long, FileTodoStats>();
        readDuration = new Duration();
        deltaDuration = new Duration();
        compressDuration = new Duration();
        encryptDuration = new Duration();
        sessionDeltaBlockStats = new DeltaBlockStats();
    }

    /**
     * Returns a copy made under the lock, so callers can iterate while other threads add or remove
     * sets without a ConcurrentModificationException.
     */
    public Collection<FileTodoStats> getAllFileTodoStats() {
        synchronized (fileTodoStats) {
            return new ArrayList<FileTodoStats>(fileTodoStats.values());
        }
    }

    /**
     * True only between a getFileTodoStats call that created the entry and a later
     * removeFileTodoStats for that id.
     */
    public boolean isAssignedToBackupSet(Long backupSetId) {
        synchronized (fileTodoStats) {
            return fileTodoStats.containsKey(backupSetId);
        }
    }

    /**
     * Creates and stores an empty FileTodoStats on first lookup, so this never returns null. A
     * call made only to read values still leaves the set registered.
     */
    public FileTodoStats getFileTodoStats(Long backupSetId) {
        // Checked only when assertions are enabled; with them off, a null id is accepted because
        // HashMap allows a null key.
        assert backupSetId != null;
        synchronized (fileTodoStats) {
            FileTodoStats stats = fileTodoStats.get(backupSetId);
            if (stats == null) {
                stats = new FileTodoStats(getSourceId(), getTargetId(), backupSetId);
                fileTodoStats.put(backupSetId, stats);
            }
            return stats;
        }
    }

    public void removeFileTodoStats(Long backupSetId) {
        assert backupSetId != null;
        synchronized (fileTodoStats) {
            fileTodoStats.remove(backupSetId);
        }
    }

    /**
     * Iterates a snapshot, so sets added during the loop keep their resume times.
     */
    public void clearResumeTimes() {
        for (FileTodoStats fts : getAllFileTodoStats()) {
            fts.clearResumeTime();
        }
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void resetBackupRunStats() {
        super.resetBackupRunStats();
        readDuration.reset();
        deltaDuration.reset();
        compressDuration.reset();
        encryptDuration.reset();
        sessionDeltaBlockStats.reset();
    }

    public boolean isSelectedForBackup() {
        for (FileTodoStats fts : getAllFileTodoStats()) {
            if (fts.isSelectedForBackup()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelectedForBackup() {
        for (FileTodoStats stats : getAllFileTodoStats()) {
            stats.setSelectedForBackup(false);
        }
    }

    /**
     * Leaving validation drops the sync progress snapshot, so no stale progress is shown by
     * toString or by callers of getSyncProgressStats.
     */
    @Override
    public void setValidating(boolean validating) {
        super.setValidating(validating);
        if (!validating) {
            setSyncProgressStats(null);
        }
    }

    public SyncProgressStats getSyncProgressStats() {
        return syncProgressStats;
    }

    public void setSyncProgressStats(SyncProgressStats syncProgressStats) {
        this.syncProgressStats = syncProgressStats;
    }

    public long getRemoteManifestSize() {
        return remoteManifestSize;
    }

    public void setRemoteManifestSize(long remoteManifestSize) {
        this.remoteManifestSize = remoteManifestSize;
    }

    public void incrementRemoteManifestSize(long inc) {
        this.remoteManifestSize += inc;
    }

    /**
     * Adjust overall sessionSourceBytesCompleted and the progress used for logging.
     * 
     * @param adjust is the number of bytes to adjust sessionSourceBytesCompleted by...can be negative
     * @param backupSetId is the specific backupSetId
     */
    public void adjustSessionSourceBytesCompleted(Long backupSetId, long adjust) {
        // The overall completed-bytes count and the logging progress both move by the same amount,
        // which may be negative.
        super.adjustSessionSourceBytesCompleted(adjust);
        // A progress line for this set is logged only when adjustProgress returns true, which
        // keeps it from logging on every adjustment.
        boolean expired = super.adjustProgress(adjust);
        if (expired) {
            log.info("BT:: " + toProgressString(backupSetId));
        }
    }

    /**
     * Read the next block of data from a file.
     */
    public final Duration getReadDuration() {
        return readDuration;
    }

    /**
     * Perform the Delta computation and/or retrieval.
     */
    public final Duration getDeltaDuration() {
        return deltaDuration;
    }

    /**
     * Compress the data.
     */
    public final Duration getCompressDuration() {
        return compressDuration;
    }

    /**
     * Encrypt the data.
     */
    public final Duration getEncryptDuration() {
        return encryptDuration;
    }

    /**
     * The different types of Deltas which were performed during the current backup session and amounts representing
     * those Deltas.
     */
    public DeltaBlockStats getSessionDeltaBlockStats() {
        return sessionDeltaBlockStats;
    }

    /*----------------------------------------------------------
     * Computed properties
     *----------------------------------------------------------*/

    /**
     * Get usage stats for the entire backup client.
     */
    public BackupUsageStats getOverallUsageStats() {
        // Defaults to no backup activity and a started backup system.
        return getOverallUsageStats(false, true);
    }

    /**
     * Get usage stats for the entire backup client.
     */
    public BackupUsageStats getOverallUsageStats(boolean backupActivity, boolean backupSystemStarted) {
        return new BackupUsageStats(this, backupActivity, backupSystemStarted);
    }

    @Override
    public String toProgressString(Long backupSetId) {
        // Uses getFileTodoStats, so asking for an unknown set id registers an empty entry for it.
        FileTodoStats fts = getFileTodoStats(backupSetId);
        return super.toProgressString(fts.isScanning(), fts.getNumFilesScanned(), fts.getNumBytesScanned(),
                fts.getNumRemainingFilesToBackup(), fts.getNumRemainingSourceBytesAdjustedWithTodo(),
                fts.getEstimatedTimeRemaining(true, getSessionCompletedRateInBytesPerSec()),
                getSendRateInBytesPerSec());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", remoteManifestSize=").append(remoteManifestSize);
        b.append(", readDuration=").append(readDuration);
        b.append(", deltaDuration=").append(deltaDuration);
        b.append(", compressDuration=").append(compressDuration);
        b.append(", encryptDuration=").append(encryptDuration);
        b.append(", sessionDeltaBlockStats=").append(sessionDeltaBlockStats);
        // Sync progress is printed only while validating, matching setValidating clearing it when
        // validation ends.
        if (isValidating() && syncProgressStats != null) {
            b.append(", syncProgressStats=").append(syncProgressStats);
        }
        // Appends a snapshot of every set's stats and then the closing bracket.
        b.append(", ").append(getAllFileTodoStats());
        b.append("]");
        return b.toString();
    }

    /**
     * Immutable snapshot of validation progress as a current count out of a total; a new instance
     * replaces the old one for each update.
     */
    public static final class SyncProgressStats implements Serializable {

        private static final long serialVersionUID = 2741418502108530260L;

        private final boolean files;

        private final long current;

        private final long total;

        public SyncProgressStats(boolean files, long current, long total) {
            this.files = files;
            this.current = current;
            this.total = total;
        }

        public boolean isFiles() {
            return files;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }

        public String getPercent() {
            // A new DecimalFormat is made on each call because DecimalFormat is not thread-safe.
            // The pattern scales a ratio to one decimal place, so a ratio of 0.25 prints as 25.0%.
            DecimalFormat per = new DecimalFormat("0.0%");
            return per.format(MathUtils.getRatio(current, total));
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("SyncProgressStats[");
            b.append("files=").append(files);
            b.append(", current=").append(current);
            b.append(", total=").append(total).append(" (").append(getPercent()).append(")");
            b.append("]");
            return b.toString();
        }

    }
}
