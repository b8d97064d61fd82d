/*
 * Decides whether a backup set still has room and passes the answer to its BackupServer through
 * setOutOfSpace. A hosted destination with 0 allotted just returns the out-of-space value already
 * in the server's stats. Other sets are checked against free disk space (non-hosted only) and
 * against the allotted capacity. Usage and disk readings are cached and refreshed on request or
 * after five minutes. Running short of disk, or nearing 98% of the allotment, can queue a reduce
 * job, at most one attempt per 24 hours.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.os.DiskSpace;

import java.io.File;
import java.io.IOException;

/**
 * Handles tracking the backup capacity of this backup set
 */
public class CapacityManager {

    /**
     * 24 hours in milliseconds (86,400,000), the least time between two enqueue attempts.
     */
    private static final long ENQUEUE_DELAY = 1000 * 60 * 60 * 24;

    private static final Logger log = Logger.getLogger(CapacityManager.class.getName());

    /**
     * Both start at 0, so the first refresh and the first enqueue pass at once.
     */
    private long lastEnqueued;
    private long lastReset;

    /**
     * -1 and 0 skip the usage comparison, which needs a value above 0. A hosted set starts at 0,
     * which sends checkCapacity to checkHostedCapacity.
     */
    private long allotted = -1;
    /**
     * Chooses whether usage sums all related manifests or uses this manifest's size alone.
     */
    private boolean allottedForAllRelated = true;

    /**
     * -1 means unknown, as after a failed read, and also turns off the usage comparison.
     */
    private long usage = -1;

    private final BackupServer source;
    private boolean hostedDestination;

    public CapacityManager(BackupServer source, boolean hostedDestination) {
        this.source = source;
        this.hostedDestination = hostedDestination;
        if (hostedDestination) {
            allotted = 0;
        }
    }

    /**
     * Non-hosted sets get at least 1,000,000,000 bytes: 500,000,000 or 0 is raised to that, while
     * -1 is kept. Stats are refreshed only when the value changes.
     */
    public void setAllottedCapacity(long newAllotted, boolean allRelated) {
        if (!hostedDestination && newAllotted != -1 && newAllotted < 1000000000) {
            // don't allow less than 1 GB allotted to a client backup set
            newAllotted = 1000000000;
        }
        long old = allotted;
        allotted = newAllotted;
        allottedForAllRelated = allRelated;
        if (newAllotted != old) {
            // reset capacity stats
            checkCapacity(true);
        }
    }

    public boolean hasSpace() {
        return checkCapacity(false) == null;
    }

    public void checkCapacity() {
        checkCapacity(true);
    }

    /**
     * The hosted path is taken only for a hosted set with 0 allotted. A hosted set with a positive
     * allotment goes through the client path, where setSpace does nothing.
     */
    public OutOfSpaceStats checkCapacity(boolean reset) {
        boolean checkHosted = hostedDestination && allotted == 0;
        return checkHosted ? checkHostedCapacity(reset) : checkClientCapacity(reset);
    }

    private OutOfSpaceStats checkHostedCapacity(boolean reset) {
        assert hostedDestination;
        BackupStats stats = source.getStats();
        OutOfSpaceStats oos = stats.getOutOfSpace();
        return oos;
    }

    private OutOfSpaceStats checkClientCapacity(boolean reset) {
        BackupServerStats stats = source.getStats();
        long now = System.currentTimeMillis();
        // Refreshes usage and disk figures when reset is asked, or when the last refresh is over
        // 300,000 ms (five minutes) old.
        if (reset || now - lastReset > 5 * 60 * 1000) {
            // assume something may have happened on disk if
            //   a) asked
            //   b) it's been awhile
            lastReset = now;
            setCurrentUsage();
            setSpace(stats);
        }

        if (stats.isOutOfSpace()) {
        }

        OutOfSpaceStats oos = null;
        try {
            // A set already marked full is re-reported from its stored stats with no new checks,
            // unless reset was asked.
            if (stats.isOutOfSpace() && !reset) {
                // if we know we're already full, don't bombard
                // with reporting
                oos = stats.getOutOfSpace();
                source.setOutOfSpace(oos);
                log.info(msg("Already out of space, skipping..."));
                return oos;
            }

            long estFreeSpace = stats.getEstimatedFreeSpace();
            long minFreeSpace = stats.getMinimumFreeSpace();
            // A free space of -1 is unknown and is not judged. A low cached reading is re-read
            // once from disk before the set is declared full.
            if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                setSpace(stats);
                estFreeSpace = stats.getEstimatedFreeSpace();
                if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
                    log.warn(msg("Estimated free space is less than the minimum allowed...indicating full!"
                        + " - estFreeSpace=" + estFreeSpace + ", minFreeSpace=" + minFreeSpace));
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
                    enqueueForReduction(oos.getReason());
                }
            }

            // During a backup the session's bytes sent are added to usage. With 10,000,000,000
            // allotted, 9,800,000,000 used reaches 98% and only tests for reduction, while
            // 10,000,000,000 marks the set full.
            if (oos == null && allotted > 0 && usage > -1) {
                long bytesUsed = usage + (stats.isBackingUp() ? stats.getSessionActualBytesSent() : 0);
                if (bytesUsed >= allotted) {
                    // we've reached the limit
                    log.warn(msg("Allotted capacity reached...indicating full! - bytesUsed=" + bytesUsed
                        + ", allotted=" + allotted));
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                    oos.setAllotted(allotted);
                    reduceIfNecessary(bytesUsed);
                } else if (bytesUsed >= (0.98 * allotted)) {
                    // we're close to the limit, so reduce if necessary
                    reduceIfNecessary(bytesUsed);
                }
            }
            source.setOutOfSpace(oos);
        } catch (IOException e) {
            log.warn(msg("Exception checking capacity" + e), e);
        }

        return oos;
    }

    /**
     * Re-reads disk space before answering instead of using the cached figure.
     */
    public long getEstimatedFreeSpace() {
        BackupServerStats stats = source.getStats();
        setSpace(stats);
        long estimatedFreeSpace = stats.getEstimatedFreeSpace();
        return estimatedFreeSpace;
    }

    private void setSpace(BackupServerStats stats) {
        if (!hostedDestination) {
            try {
                DiskSpace ds = DiskSpace.getDiskSpace(new File(source.getManifestMgr().getManifestPath()));
                stats.setEstimatedFreeSpace(ds.getFreeSpace());
                long minFreeSpace = -1;
                long totalSpace = ds.getTotalSpace();
                if (totalSpace > -1) {
                    // Minimum free space is 1% of the disk, capped at 1,000,000,000 bytes: a
                    // 50,000,000,000-byte disk needs 500,000,000, a 500,000,000,000-byte disk
                    // 1,000,000,000. It stays -1 when the total is unknown.
                    minFreeSpace = Math.min((long)(totalSpace * .01), 1000000000);
                }
                stats.setMinimumFreeSpace(minFreeSpace);
            } catch (Exception e) {
                log.warn(msg("Exception getting/setting free space! " + e), e);
            }
        }
    }

    private void setCurrentUsage() {
        try {
            usage = getCurrentUsage();
        } catch (IOException e) {
            log.warn("Exception setting current usage " + e + ", " + this, e);
            usage = -1;
        }
    }

    private long getCurrentUsage() throws IOException {
        return allottedForAllRelated ? source.getSizeOfAllRelatedManifests() : source.getManifestMgr().getManifestSize();
    }

    /**
     * Acts only when the backup manager is not a hosted destination, usage is at least 98% of a
     * positive allotment, and ReduceState is OFF.
     */
    private void reduceIfNecessary(long usage) throws IOException {
        if (!source.getBackupManager().isHostedDestination()) {
            // only allow client backup sets to start reduction
            // automatically when capacity is reached.
            ManifestManager mm = source.getManifestMgr();
            if (allotted > 0 && usage >= (0.98 * allotted)) {
                BackupArchiveProperties.ReduceState reduceState = mm.getProperties().getReduceState();
                if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                    Manifest manifest = mm.openManifest();
                    if (manifest != null) {
                        try {
                            long backupSize = manifest.getBlockArchive().getTotalBackupLength();
                            long thisManifestSize = mm.getManifestSize();
                            // size after reduction is computed by subtracting the size of this manifest, then adding
                            //   the total backup bytes that need to be saved out
                            long sizeAfterReduction = usage - thisManifestSize + backupSize;
                            // Example: usage 9,900,000,000, a 6,000,000,000-byte manifest and
                            // 5,000,000,000 backup bytes give 8,900,000,000. That is below 98% of
                            // 10,000,000,000, so nothing is queued.
                            if (sizeAfterReduction >= (0.98 * allotted)) {
                                enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
                            }
                        } finally {
                            // The opened manifest is closed even if reading its sizes throws.
                            mm.closeManifest(manifest);
                        }
                    } else {
                        log.warn(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
                    }
                }
            }
        } else {
            log.debug(msg("Hosted destinations do not reduce based on capacity"));
        }
    }

    private void enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason reason) throws IOException {
        boolean okToEnqueue = false;
        // The time test and the update of lastEnqueued are synchronized, so concurrent callers
        // cannot both claim the slot. The slot is claimed before ReduceState is checked, so a
        // skipped enqueue still waits 24 hours.
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastEnqueued > ENQUEUE_DELAY) {
                okToEnqueue = true;
                lastEnqueued = now;
            }
        }
        if (okToEnqueue) {
            BackupArchiveProperties props = ((ServerManifestManager)source.getManifestMgr()).getProperties();
            BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
            if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
                log.info(msg("Enqueuing for reduction. " + reason));
                // Stores QUEUED, so later calls, which act only on OFF, leave the set alone; then
                // zeroes the maintenance timestamp and queues the reduce job.
                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                source.setLastShouldRunMaintenanceTimestamp(0);
                source.enqueueReduceJob(true);
            }
        }
    }

    /**
     * Prefixes CM:: and appends toString, so each log line names the set.
     */
    private final String msg(String msg) {
        return "CM:: " + msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("CapacityManager[").append(source.getIdPair());
        b.append(", hostedDestination = ").append(hostedDestination);
        b.append(", allotted = ").append(allotted);
        b.append(", allottedForAllRelated = ").append(allottedForAllRelated);
        b.append(", lastReset = ").append(lastReset);
        b.append("]");
        return b.toString();
    }
}
