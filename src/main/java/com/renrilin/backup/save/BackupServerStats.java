package com.renrilin.backup.save;

import com.renrilin.logging.Logger;
import com.renrilin.utils.MathUtils;

import java.text.DecimalFormat;

public class BackupServerStats extends BackupStats {
    private static final long serialVersionUID = -1816965517416366538L;
    private static final Logger log = Logger.getLogger(BackupServerStats.class.getName());

    private int numFilesScanned;
    private long numBytesScanned;
    private boolean scanning;
    private int numRemainingFilesToBackup;
    private long numRemainingSourceBytes;
    private long numSourceBytesReceived;
    private long dataSize;
    /**
     * -1 marks an unknown estimate; adjustEstimatedFreeSpace leaves it at -1 instead of adding to
     * it, so an unset value never becomes a number.
     */
    private long estimatedFreeSpace = -1;
    private long minimumFreeSpace = -1;

    /**
     * Final, so reset() does not replace it; callers get this same instance from
     * getReceiveDuration and update it in place, and it is cleared only through
     * resetBackupRunStats.
     */
    private final Duration receiveDuration = new Duration();

    public BackupServerStats(long sourceId, long targetId) {
        super(sourceId, targetId, false);
    }

    public void reset() {
        // super.reset() calls resetBackupRunStats(), which dispatches to the override below, so
        // receiveDuration is cleared here as well.
        super.reset();
        this.dataSize = 0;
    }

    public void resetBackupRunStats() {
        super.resetBackupRunStats();
        this.receiveDuration.reset();
    }

    public long getDataSize() {
        return this.dataSize;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return this.numFilesScanned;
    }

    public void setNumFilesScanned(int numFilesScanned) {
        this.numFilesScanned = numFilesScanned;
    }

    public long getNumBytesScanned() {
        return this.numBytesScanned;
    }

    public void setNumBytesScanned(long numBytesScanned) {
        this.numBytesScanned = numBytesScanned;
    }

    public int getNumRemainingFilesToBackup() {
        return this.numRemainingFilesToBackup;
    }

    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
        // Negative input is clamped to zero, e.g. -3 is stored as 0.
        if (this.numRemainingFilesToBackup < 0)
            this.numRemainingFilesToBackup = 0;
    }

    public void adjustNumRemainingFilesToBackup(int adjustment) {
        this.numRemainingFilesToBackup += adjustment;
        if (this.numRemainingFilesToBackup < 0)
            this.numRemainingFilesToBackup = 0;
    }

    public long getNumRemainingSourceBytes() {
        return this.numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        // Received bytes count against the remaining total, so a new total restarts that count
        // from zero.
        this.numSourceBytesReceived = 0;
        if (this.numRemainingSourceBytes < 0)
            this.numRemainingSourceBytes = 0;
    }

    public void adjustNumRemainingSourceBytes(long adjustment) {
        this.numRemainingSourceBytes += adjustment;
        if (this.numRemainingSourceBytes < 0)
            this.numRemainingSourceBytes = 0;
    }

    public void adjustNumSourceBytesReceived(long adjustment) {
        // Not clamped, unlike the remaining counters, so it can grow past the remaining total.
        this.numSourceBytesReceived += adjustment;
    }

    protected long getNumSourceBytesReceived() {
        return this.numSourceBytesReceived;
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        long todoCompletedBytes = 0;
        // Only a positive received count is subtracted. Example: remaining 1000 and received 300
        // give 700; received -50 leaves 1000.
        if (this.numSourceBytesReceived > 0) {
            todoCompletedBytes = this.numSourceBytesReceived;
        }
        return getNumRemainingSourceBytes() - todoCompletedBytes;
    }

    public double getEstimatedTimeRemaining(boolean includeTodo) {
        // Divides the chosen remaining bytes by the session completed rate through
        // MathUtils.getDuration; that rate is only set from outside, through
        // setSessionCompletedRateInBytesPerSec.
        return MathUtils.getDuration(includeTodo ? getNumRemainingSourceBytesAdjustedWithTodo()
                : getNumRemainingSourceBytes(), getSessionCompletedRateInBytesPerSec());
    }

    public double getCompletionRatio() {
        return getCompletionRatio(true);
    }

    public double getCompletionRatio(boolean includeTodo) {
        long rem;
        if (includeTodo) {
            rem = getNumRemainingSourceBytesAdjustedWithTodo();
        } else {
            rem = getNumRemainingSourceBytes();
        }
        // Done bytes are scanned bytes minus the remainder, e.g. 1000 scanned and 250 remaining
        // give 750 of 1000; a negative remainder pushes top above bottom, and that case is capped
        // at 1.0.
        long top = this.numBytesScanned - rem;
        long bottom = this.numBytesScanned;
        return (top > bottom) ? 1.0 : MathUtils.getRatio(top, bottom);
    }

    public String getPercentCompleteText(boolean includeTodo) {
        // Two decimals, e.g. 0.75 becomes "75.00%".
        return new DecimalFormat("0.00%").format(getCompletionRatio(includeTodo));
    }

    public void incrementSessionActualBytesSent(long increment) {
        super.incrementSessionActualBytesSent(increment);
        // The same increment feeds the progress throttle; a line is logged only when
        // adjustProgress reports that its count or time window has run out.
        boolean expired = super.adjustProgress(increment);
        if (expired)
            log.info("BS:: " + toProgressString());
    }

    public long getEstimatedFreeSpace() {
        return this.estimatedFreeSpace;
    }

    public void setEstimatedFreeSpace(long estimatedFreeSpace) {
        this.estimatedFreeSpace = estimatedFreeSpace;
    }

    public void adjustEstimatedFreeSpace(long adjustment) {
        if (this.estimatedFreeSpace > -1)
            this.estimatedFreeSpace += adjustment;
    }

    public long getMinimumFreeSpace() {
        return this.minimumFreeSpace;
    }

    public void setMinimumFreeSpace(long minimumFreeSpace) {
        this.minimumFreeSpace = minimumFreeSpace;
    }

    public Duration getReceiveDuration() {
        return receiveDuration;
    }

    /**
     * The set id is ignored, so every set gets the same whole-pair progress line.
     */
    public String toProgressString(Long backupSetId) {
        return toProgressString();
    }

    public String toProgressString() {
        DecimalFormat per = new DecimalFormat("0.0%");
        StringBuilder b = new StringBuilder();
        b.append(super.toProgressString(this.scanning, this.numFilesScanned, this.numBytesScanned,
                     this.numRemainingFilesToBackup, this.numRemainingSourceBytes, getEstimatedTimeRemaining(true),
                     getReceiveRateInBytesPerSec()));
        b.append(", rcv duration = ").append(this.receiveDuration);

        // Receive busy share: the time recorded in receiveDuration over the elapsed time of the
        // session stopwatch, shown with one decimal.
        long processingTime = this.receiveDuration.getTime();
        long totalTime = getSessionStopwatch().getElapsed();
        b.append(" , rcv busy = ").append(per.format(MathUtils.getRatio(processingTime, totalTime))).append(")");
        return b.toString();
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", dataSize=").append(this.dataSize);
        // Overhead is the manifest size beyond the raw data size, e.g. 1200 manifest and 1000 data
        // give 200.
        b.append(", overhead=").append(getManifestSize() - this.dataSize);
        b.append(", estimatedFreeSpace=").append(this.estimatedFreeSpace);
        b.append(", minimumFreeSpace=").append(this.minimumFreeSpace);
        // This "]" closes the "[ " opened by the base toString.
        b.append(", receiveDuration=").append(this.receiveDuration).append("]");

        return b.toString();
    }
}
