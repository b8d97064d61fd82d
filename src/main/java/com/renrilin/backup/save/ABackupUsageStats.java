/*
 * Holds one source-to-target pair's backup usage figures: three backup timestamps, a next
 * scheduled time, scan progress, remaining work, a retry count and two activity flags. The figures
 * can be written to a ByteBuffer with toBytes and rebuilt with the ByteBuffer constructor. Both
 * methods use the same fixed field order, so they must change together. reset clears the
 * timestamps and then the to-do counters, while resetFileTodoStats clears only the counters. The
 * remaining-work and retry counters are clamped so they never go below zero through their setters
 * or adjust methods.
 */
package com.renrilin.backup.save;

import com.renrilin.lang.LongUtil;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Class used to communicate backup statistics.
 */
public abstract class ABackupUsageStats implements Serializable {

    private static final long serialVersionUID = 2009839609141495502L;

    /**
     * Byte count of the fields that toBytes writes, in write order: two guids and three timestamps
     * (5 × 8 = 40), then scanning 1, files scanned 4, bytes scanned 8, remaining files 4,
     * remaining bytes 8, retries 4, fileCheck 1, scheduled files 4, scheduled bytes 8 and next
     * scheduled time 8, for 90 in all; adding or resizing a serialized field must update this sum.
     */
    protected static final int BASE_DATA_LEN = 8 + 8 + 8 + 8 + 8 + 1 + 4 + 8 + 4 + 8 + 4 + 1 + 4 + 8 + 8;

    /**
     * Each timestamp starts at -1 until it is set, and tod prints values that are not positive as
     * the raw number rather than as a date.
     */
    private long nextBackupTimestamp = -1L;

    private long lastBackupTimestamp = -1L;

    private long lastCompletedBackupTimestamp = -1L;

    private long nextScheduledTime = -1L;

    private long sourceGuid;

    private long targetGuid;

    private boolean scanning;

    private int numFilesScanned;

    private long numBytesScanned;

    private int numRemainingFilesToBackup;

    private long numRemainingSourceBytes;

    private int numRetries;

    private boolean fileCheck;

    private int numScheduledFiles;

    private long numScheduledBytes;

    public ABackupUsageStats(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    /**
     * Reads fields in exactly the order toBytes writes them, so the buffer must be positioned at
     * the start of such a record with at least BASE_DATA_LEN bytes remaining; a mismatch in order
     * shifts every later field.
     */
    public ABackupUsageStats(ByteBuffer buffer) {
        // One clock reading is shared by all four timestamp conversions so they are all measured
        // from the same instant, mirroring the single reading taken in toBytes.
        long now = System.currentTimeMillis();

        sourceGuid = buffer.getLong();
        targetGuid = buffer.getLong();

        nextBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());
        lastBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());
        lastCompletedBackupTimestamp = LongUtil.fromAge(now, buffer.getLong());

        // Booleans travel as a single byte through the project's Byte helper, which is why each
        // flag counts as 1 in BASE_DATA_LEN.
        scanning = com.renrilin.io.Byte.toBoolean(buffer.get());
        numFilesScanned = buffer.getInt();
        numBytesScanned = buffer.getLong();
        numRemainingFilesToBackup = buffer.getInt();
        numRemainingSourceBytes = buffer.getLong();
        numRetries = buffer.getInt();
        fileCheck = com.renrilin.io.Byte.toBoolean(buffer.get());
        numScheduledFiles = buffer.getInt();
        numScheduledBytes = buffer.getLong();
        nextScheduledTime = LongUtil.fromAge(now, buffer.getLong());
    }

    /**
     * Clears the three backup timestamps and the to-do counters, but leaves the guids,
     * nextScheduledTime, the scanned counts and both flags unchanged.
     */
    public void reset() {
        nextBackupTimestamp = -1L;
        lastBackupTimestamp = -1L;
        lastCompletedBackupTimestamp = -1L;
        resetFileTodoStats();
    }

    /**
     * Just reset the file todo stats...not the backup times.
     */
    public void resetFileTodoStats() {
        setNumRemainingFilesToBackup(0);
        setNumRemainingSourceBytes(0);
        setNumScheduledFiles(0);
        setNumScheduledBytes(0);
        // Set directly rather than through setNumRetries, since zero needs no clamping.
        numRetries = 0;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    protected void setSourceGuid(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    protected void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    /**
     * Returns true if either scanning or file checking.
     */
    public boolean isFileUpdateActivity() {
        return isScanning() || isFileCheck();
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public void setNumFilesScanned(int scannedFiles) {
        this.numFilesScanned = scannedFiles;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public void setNumBytesScanned(long scannedBytes) {
        this.numBytesScanned = scannedBytes;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    /**
     * A negative argument is stored as 0, so for example setting -2 leaves the count at 0.
     */
    public void setNumRemainingFilesToBackup(int numRemainingFilesToBackup) {
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
        if (this.numRemainingFilesToBackup < 0) {
            this.numRemainingFilesToBackup = 0;
        }
    }

    /**
     * Adds a signed delta and floors the result at zero: with 3 remaining, a diff of -5 gives 0,
     * not -2.
     */
    public void adjustNumRemainingFilesToBackup(int diff) {
        numRemainingFilesToBackup += diff;
        if (numRemainingFilesToBackup < 0) {
            numRemainingFilesToBackup = 0;
        }
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    public void setNumRemainingSourceBytes(long numRemainingSourceBytes) {
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        if (this.numRemainingSourceBytes < 0) {
            this.numRemainingSourceBytes = 0;
        }
    }

    /**
     * Same floor-at-zero rule as the file count: with 100 bytes left, a diff of -150 leaves 0.
     */
    public void adjustNumRemainingSourceBytes(long diff) {
        numRemainingSourceBytes += diff;
        if (numRemainingSourceBytes < 0) {
            numRemainingSourceBytes = 0;
        }
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
        if (this.numRetries < 0) {
            this.numRetries = 0;
        }
    }

    /**
     * With 1 retry recorded, a diff of -1 gives 0 and a further -1 stays at 0.
     */
    public void adjustNumRetries(int diff) {
        numRetries += diff;
        if (numRetries < 0) {
            numRetries = 0;
        }
    }

    public boolean isFileCheck() {
        return fileCheck;
    }

    public void setFileCheck(boolean fileCheck) {
        this.fileCheck = fileCheck;
    }

    public int getNumScheduledFiles() {
        return numScheduledFiles;
    }

    /**
     * Unlike the remaining-work setters, the scheduled counts are stored as given, including
     * negative values.
     */
    public void setNumScheduledFiles(int scheduledFiles) {
        this.numScheduledFiles = scheduledFiles;
    }

    public long getNumScheduledBytes() {
        return numScheduledBytes;
    }

    public void setNumScheduledBytes(long scheduledBytes) {
        this.numScheduledBytes = scheduledBytes;
    }

    public long getNextScheduledTime() {
        return nextScheduledTime;
    }

    public void setNextScheduledTime(long nextScheduledTime) {
        this.nextScheduledTime = nextScheduledTime;
    }

    /**
     * Writes exactly BASE_DATA_LEN bytes starting at the buffer's position. The buffer needs that
     * much room, and any subclass data is expected after this block.
     */
    protected void toBytes(ByteBuffer buffer) {
        // The same reading of the clock is used for all four LongUtil.toAge conversions.
        long now = System.currentTimeMillis();

        buffer.putLong(sourceGuid);
        buffer.putLong(targetGuid);

        buffer.putLong(LongUtil.toAge(now, nextBackupTimestamp));
        buffer.putLong(LongUtil.toAge(now, lastBackupTimestamp));
        buffer.putLong(LongUtil.toAge(now, lastCompletedBackupTimestamp));

        buffer.put(com.renrilin.io.Byte.fromBoolean(scanning));
        buffer.putInt(numFilesScanned);
        buffer.putLong(numBytesScanned);
        buffer.putInt(numRemainingFilesToBackup);
        buffer.putLong(numRemainingSourceBytes);
        buffer.putInt(numRetries);
        buffer.put(com.renrilin.io.Byte.fromBoolean(fileCheck));
        buffer.putInt(numScheduledFiles);
        buffer.putLong(numScheduledBytes);
        buffer.putLong(LongUtil.toAge(now, nextScheduledTime));
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Builds "ShortName@hash[ field = value, ..." using tod for the four time fields, so an
        // unset -1 appears as -1.
        b.append(LangUtils.getClassShortName(getClass()));
        b.append("@").append(hashCode());
        b.append("[ ");
        b.append("sourceGuid = ").append(sourceGuid);
        b.append(", targetGuid = ").append(targetGuid);
        b.append(", nextBackupTimestamp=").append(tod(nextBackupTimestamp));
        b.append(", lastBackupTimestamp=").append(tod(lastBackupTimestamp));
        b.append(", lastCompletedBackupTimestamp=").append(tod(lastCompletedBackupTimestamp));
        b.append(", scanning = ").append(this.scanning);
        b.append(", numFilesScanned = ").append(this.numFilesScanned);
        b.append(", numBytesScanned = ").append(this.numBytesScanned);
        b.append(", numRemainingFiles = ").append(this.numRemainingFilesToBackup);
        b.append(", numRemainingBytes = ").append(this.numRemainingSourceBytes);
        b.append(", numRetries = ").append(this.numRetries);
        b.append(", fileCheck = ").append(this.fileCheck);
        b.append(", numScheduledFiles = ").append(this.numScheduledFiles);
        b.append(", numScheduledBytes = ").append(this.numScheduledBytes);
        b.append(", nextScheduledTime = ").append(tod(nextScheduledTime));
        return b.toString();
    }

    /**
     * A positive value is shown as a Date, while 0 and negative values such as the -1 default are
     * shown as plain numbers.
     */
    protected static String tod(long tz) {
        return String.valueOf(tz > 0 ? new Date(tz) : tz);
    }

}
