package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Progress counters for one restore from sourceId to targetId. Totals come from the job in init
 * and then move with each restored block and each finished file.
 */
public class RestoreStats implements Serializable, Comparable<RestoreStats> {

    /**
     * Byte counts between progress log lines. With trace logging on, a line is written about every
     * 1,000,000 bytes, otherwise about every 100,000,000.
     */
    private static final long LONG_PROGRESS_COUNT = 100000000L;
    private static final long SHORT_PROGRESS_COUNT = 1000000L;

    private static final long serialVersionUID = -7801267457048573562L;
    private static final Logger log = Logger.getLogger(RestoreStats.class.getName());

    private final Stopwatch stopwatch = new Stopwatch();
    private final long sourceId;
    private final long targetId;
    private final boolean isBackupTarget;

    // Restore job has been initialized, but doesn't necessarily mean that the job is in progress
    private boolean restoring;
    // Restore job is stopped or completed
    private boolean stopped;
    // Flag indicating the job completed or not.
    private boolean completed;
    // The job completed time in milliseconds
    private Long completedTimeInMillis;

    // total number of files in restore
    private int numFilesToRestore;
    // total number of bytes in restore
    private long numBytesToRestore;
    // total number of files restored
    private int numFilesRestored;
    // total number of bytes restored
    private long numBytesRestored;

    //rate at which we receive data for this restore in bytes per second
    private double receiveRateInBytesPerSec;
    //rate at which we send data for this restore in bytes per second
    private double sendRateInBytesPerSec;

    //current file being restored
    private Path currentFile;
    //number of bytes the file's size
    private long currentNumBytesToRestore;
    //number of bytes of the file we've restored
    private long currentNumBytesRestored;

    //collection of problem results, keyed by output path
    private transient Map<String, RestoreResult> problemResults = new LinkedHashMap<String, RestoreResult>();
    //number of unique problem results
    private int problemCount;
    //count of checksum failures, less than or equal to problemCount
    private int failedChecksumCount;

    //number of files successfully restored for current session
    private int numSessionFilesRestored;
    //number of bytes we've successfully restored for current session
    private long numSessionBytesRestored;

    //flag that restore is selected
    private boolean selectedForRestore;

    // The id of the restore job
    private long restoreId = 0L;

    // not serializable
    private transient long progressCount;

    /**
     * Only the ids and the target flag are fixed. All other state starts at zero or false until
     * init is called.
     */
    public RestoreStats(long sourceId, long targetId, boolean isBackupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isBackupTarget = isBackupTarget;
    }

    /**
     * Initialize the stats object based on the {@link com.renrilin.backup.restore.RestoreJob}
     *
     * @param job RestoreJob to reference
     */
    public void init(RestoreJob job) {
        // Restored counts are taken from the job, so a resumed restore carries on from the job's
        // totals. The session counters are not touched here.
        setRestoreId(job.getRestoreId());
        // Clears stopped, completed and completedTimeInMillis left over from an earlier run.
        restoring();
        setNumFilesToRestore(job.getNumFilesToRestore());
        setNumBytesToRestore(job.getNumBytesToRestore());
        numBytesRestored = job.getNumBytesRestored();
        numFilesRestored = job.getNumFilesRestored();
        // Restarts the progress log threshold, so the first line after init waits for a full
        // interval.
        progressCount = 0;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * Gets whether this restore is targeting the primary backup destination (backup target).
     *
     * @return whether this restore is targeting the primary backup destination (backup target).
     */
    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public int getNumSessionFilesRestored() {
        return numSessionFilesRestored;
    }

    public long getNumSessionBytesRestored() {
        return numSessionBytesRestored;
    }

    /**
     * When a backupData is being restored, manage the restore stats.
     *
     * @param backupData Instance of {@link BackupData} that is being restored
     */
    public void restoreBackupData(BackupData backupData) {
        // The same source byte count is added both to the current file and to the overall totals.
        long numSourceBytes = backupData.getSourceLength();
        adjustCurrentNumBytesRestored(numSourceBytes);
        adjustNumBytesRestored(numSourceBytes);
    }

    /**
     * Call when a file (regular or directory) has finished restoring. Updates all file info
     * stats accordingly.
     *
     * @param fileVersion {@link SecureFileVersion} that has finished being restored
     */
    public void fileRestoreDone(SecureFileVersion fileVersion) {
        // Directories do not count as restored files, but they still go through the byte
        // reconciliation below.
        if (!fileVersion.isDirectory()) {
            incrementNumFilesRestored(1L);
        }
        long bytesTodo = getCurrentNumBytesToRestore();
        if (bytesTodo > 0) {
            long bytesCompleted = getCurrentNumBytesRestored();
            long adjustment = bytesTodo - bytesCompleted;
            if (adjustment != 0) {
                adjustCurrentNumBytesRestored(adjustment);
                adjustNumBytesRestored(adjustment);
            }
        }
    }

    /**
     * The increment is a long but the counters are ints, so the compound assignment narrows
     * without a check.
     */
    private void incrementNumFilesRestored(long increment) {
        numFilesRestored += increment;
        numSessionFilesRestored += increment;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    private void adjustNumBytesRestored(long adjustment) {
        numBytesRestored += adjustment;
        numSessionBytesRestored += adjustment;

        // Only positive adjustments advance the progress count. Negative corrections neither lower
        // it nor trigger a log line.
        if (adjustment > 0) {
            progressCount += adjustment;
            // The short threshold is tested first, so isTraceEnabled is only consulted once at
            // least 1,000,000 bytes have built up. Below the chosen threshold the count keeps
            // growing and is not reset.
            if (progressCount >= SHORT_PROGRESS_COUNT) {
                long displayCount = log.isTraceEnabled() ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT;
                if (progressCount >= displayCount) {
                    log.info((isBackupTarget ? "BT:: RESTORE: " : "BS:: RESTORE: ") + toProgressString());
                    progressCount = 0;
                }
            }
        }
    }

    public double getCompletionRatio() {
        // Clamped to the range 0 to 1, because reconciliation can push numBytesRestored below zero
        // or past numBytesToRestore.
        double ratio = MathUtils.getRatio(numBytesRestored, numBytesToRestore);
        if (ratio < 0) {
            ratio = 0D;
        } else if (ratio > 1) {
            ratio = 1D;
        }
        return ratio;
    }

    public String getPercentCompleteText() {
        DecimalFormat format = new DecimalFormat("0.00%");
        return format.format(getCompletionRatio());
    }

    public double getReceiveRateInBytesPerSec() {
        return receiveRateInBytesPerSec;
    }

    public void setReceiveRateInBytesPerSec(double receiveRate) {
        this.receiveRateInBytesPerSec = receiveRate;
    }

    public double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public void setSendRateInBytesPerSec(double sendRate) {
        this.sendRateInBytesPerSec = sendRate;
    }

    public double getEstimatedTimeRemainingToReceive() {
        long remaining = numBytesToRestore - numBytesRestored;
        return MathUtils.getDuration(remaining, receiveRateInBytesPerSec);
    }

    public Collection<RestoreResult> getProblemResults() {
        return problemResults.values();
    }

    /**
     * Adds the restore result to the stats class
     *
     * @param result restore result to add
     * @return true if the result was added, false if it wasn't (already added, restore result for file)
     */
    public boolean addProblemResult(RestoreResult result) {
        boolean added = false;
        // Keyed by output path. A second result for the same path replaces the stored one but
        // returns false and leaves the counts alone, so problemCount counts distinct paths.
        if (problemResults.put(result.getOutputPath(), result) == null) {
            problemCount++;
            if (result.isProblemChecksumFailed()) {
                failedChecksumCount++;
            }
            added = true;
        }
        return added;
    }

    public int getProblemCount() {
        return problemCount;
    }

    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    public Path getCurrentFile() {
        return currentFile;
    }

    /**
     * Starting a new file resets its restored byte count to zero.
     */
    public void setCurrentFile(Path currentFile, long currentNumBytesToRestore) {
        this.currentFile = currentFile;
        this.currentNumBytesToRestore = currentNumBytesToRestore;
        this.currentNumBytesRestored = 0L;
    }

    public long getCurrentNumBytesToRestore() {
        return currentNumBytesToRestore;
    }

    public long getCurrentNumBytesRestored() {
        return currentNumBytesRestored;
    }

    private void adjustCurrentNumBytesRestored(long adjustment) {
        currentNumBytesRestored += adjustment;
    }

    public double getCurrentFileCompletionRatio() {
        // Unlike getCompletionRatio, this ratio is not clamped.
        return MathUtils.getRatio(currentNumBytesRestored, currentNumBytesToRestore);
    }

    public String getCurrentFilePercentCompleteText() {
        DecimalFormat format = new DecimalFormat("0.00%");
        return format.format(getCurrentFileCompletionRatio());
    }

    public boolean isSelectedForRestore() {
        return selectedForRestore;
    }

    public void setSelectedForRestore(boolean selectedForRestore) {
        this.selectedForRestore = selectedForRestore;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public void setRestoreId(long id) {
        restoreId = id;
    }

    /**
     * Mark that the restore has initialized and is running
     */
    public void restoring() {
        restoring = true;
        stopped = false;
        completed = false;
        completedTimeInMillis = null;
    }

    /**
     * Mark that the restore is stopped, being cancelled or is complete.
     */
    public void stopped(RestoreJob job) {
        // The completion time is only updated for a completed job. Otherwise the previous value
        // stays, which is null after restoring().
        if (job.isCompleted()) {
            completedTimeInMillis = job.getCompletedTimeInMillis();
        }
        completed = job.isCompleted();
        stopped = true;
        restoring = false;
    }

    public boolean isRestoring() {
        return restoring;
    }

    /**
     * Boolean if the restore is stopped or completed. Also could indicate stop due to error, offline, or expired
     *
     * @return if restore is completed or stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Boolean if a restore is successfully completed
     *
     * @return if the restore is finished successfully
     */
    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }

    /**
     * Deep copy of the RestoreStats object. Throws exception if the object cannot be deep copied properly.
     *
     * @return deep copy of the RestoreStats object
     * @throws com.renrilin.exception.DebugRuntimeException if the object cannot be deep copied
     */
    public RestoreStats getCopy() {
        try {
            // problemResults is transient, so it is rebuilt on the copy as a new map holding the
            // same RestoreResult instances. progressCount is transient too and is not carried
            // over.
            RestoreStats copy = (RestoreStats) Serializer.copy(this);
            copy.problemResults = new LinkedHashMap<String, RestoreResult>(problemResults);
            return copy;
        } catch (Exception e) {
            // Any failure while copying is rethrown unchecked, with this object's text in the
            // message.
            throw new DebugRuntimeException("Exception copying stats " + this + ", " + e, e);
        }
    }


    /**
     * Compares only based on sourceId and targetId.
     */
    public int compareTo(RestoreStats rs) {
        // Orders by targetId, then sourceId. Stats for the same pair compare as 0 even when
        // restoreId or the counters differ.
        int i;
        if (rs.targetId != this.targetId) {
            i = (this.targetId < rs.targetId) ? -1 : 1;
        } else {
            i = (this.sourceId < rs.sourceId) ? -1 : ((this.sourceId == rs.sourceId) ? 0 : 1);
        }
        return i;
    }

    public String toString() {
        DecimalFormat percentFormat = new DecimalFormat("0.00%");
        DecimalFormat rateFormat = new DecimalFormat("0.000");

        StringBuilder buffer = new StringBuilder();
        buffer.append("RestoreStats[");
        buffer.append(isBackupTarget ? "BT " : "BS ");
        buffer.append("sourceId = ").append(sourceId);
        buffer.append(", targetId = ").append(targetId);
        buffer.append(", restoreId = ").append(restoreId);
        buffer.append(", selectedForRestore = ").append(selectedForRestore);
        buffer.append(", restoring = ").append(restoring);
        buffer.append(", completed = ").append(completed);
        buffer.append(", completedTimeInMillis = ").append(completedTimeInMillis);
        buffer.append(", stopwatch = ").append(stopwatch);
        buffer.append(", numFilesToRestore = ").append(numFilesToRestore);
        buffer.append(", numBytesToRestore = ").append(numBytesToRestore);
        buffer.append(", numFilesRestored = ").append(numFilesRestored);
        buffer.append(", numBytesRestored = ").append(numBytesRestored);
        buffer.append(", %complete = ").append(percentFormat.format(getCompletionRatio()));
        buffer.append(", receiveRateInBytesPerSec(B/s) = ").append(rateFormat.format(receiveRateInBytesPerSec));
        buffer.append(", sendRateInBytesPerSec(B/s) = ").append(rateFormat.format(sendRateInBytesPerSec));
        buffer.append(", estimatedTimeRemaining = ").append(rateFormat.format(getEstimatedTimeRemainingToReceive()));
        buffer.append(", fileNumBytesToRestore = ").append(currentNumBytesToRestore);
        buffer.append(", fileNumBytesRestored = ").append(currentNumBytesRestored);
        buffer.append(", %completeCurrentFile = ").append(percentFormat.format(getCurrentFileCompletionRatio()));
        buffer.append(", numSessionFilesRestored = ").append(numSessionFilesRestored);
        buffer.append(", numSessionBytesRestored = ").append(numSessionBytesRestored);
        buffer.append(", problemCount = ").append(problemCount);
        // The checksum count only appears when it is nonzero, both here and in toProgressString.
        if (failedChecksumCount > 0) {
            buffer.append(", failedChecksumCount = ").append(failedChecksumCount);
        }
        buffer.append("]");
        return buffer.toString();
    }

    public String toProgressString() {
        DecimalFormat oneDecimalFormat = new DecimalFormat("0.0%");

        StringBuilder b = new StringBuilder();
        b.append(sourceId + ">" + targetId);
        b.append(", elapsed = ").append(stopwatch);
        b.append(", #files todo = ").append(numFilesToRestore);
        b.append(", #files restored = ").append(numFilesRestored);
        b.append(", #bytes todo = ").append(Formatter.getSizeString(numBytesToRestore, com.renrilin.io.Byte.Type.Decimal, true));
        b.append(", #bytes restored = ").append(Formatter.getSizeString(numBytesRestored, com.renrilin.io.Byte.Type.Decimal, true));
        b.append(", %complete = ").append(oneDecimalFormat.format(getCompletionRatio()));

        // The current file percentage and the remaining time are only shown on the backup target
        // side. The duration is scaled by 1000 and rounded to a long before formatting.
        if (isBackupTarget) {
            b.append(", %complete current file = ").append(oneDecimalFormat.format(getCurrentFileCompletionRatio()));
            b.append(", est rem = ").append(Time.getLoggingElapsedTimeShortString(Math.round(1000D * getEstimatedTimeRemainingToReceive())));
        }

        // The backup target reports its receive rate and the other side its send rate. The cast
        // drops any fraction of a byte per second.
        long rate = (long) (isBackupTarget ? receiveRateInBytesPerSec : sendRateInBytesPerSec);
        b.append(", rate = ").append(Formatter.getFileSizeString(rate)).append("ps");
        b.append(", problemCount = ").append(problemCount);
        if (failedChecksumCount > 0) {
            b.append(", failedChecksumCount = ").append(failedChecksumCount);
        }
        return b.toString();
    }

}
