/*
 * Abstract base for the statistics of one source>target backup pair, split into three lifetimes.
 * The ids, the target flag and the "source>target" label are fixed at construction. Lifetime
 * totals such as files backed up, manifest size, rates and timestamps are cleared by reset.
 * Session counters and the session stopwatch are cleared by resetBackupRunStats, which reset calls
 * last. Subclasses use the protected helpers: adjustProgress decides when enough bytes or time
 * have passed to log, and the protected toProgressString joins the values they pass in with this
 * class's session counters; copies are made by serializing the whole object.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.io.Byte;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Store various statistical data of a backup run.
 */
public abstract class BackupStats implements Serializable {
    static final long serialVersionUID = 1271378455945366831L;

    private static final Logger log = Logger.getLogger(BackupStats.class.getName());

    /**
     * Progress thresholds in the units passed to adjustProgress: 1,000,000 starts a check and is
     * the limit when trace logging is on, and 100,000,000 is the limit otherwise.
     */
    private static final long LONG_PROGRESS_COUNT = 100000000L;
    private static final long SHORT_PROGRESS_COUNT = 1000000L;
    /**
     * 600000 ms, ten minutes, compared against differences of System.currentTimeMillis().
     */
    private static final long PROGRESS_DURATION = 600000L;

    private final long sourceId;
    private final long targetId;

    // set by constructor
    private final boolean isBackupTarget;

    // set by constructor
    private final String idPair;

    private boolean backupSystemStarted;
    private int numFilesBackedUp;
    private long manifestSize;
    private double receiveRateInBytesPerSec;
    private double sendRateInBytesPerSec;
    /**
     * -1 means no backup has been recorded yet; tod prints it as the number rather than as a date.
     */
    private long lastBackupTimestamp = -1L;
    private long lastCompletedBackupTimestamp = -1L;
    private BackupNotReadyCode backupNotReadyCode;
    private boolean validating;
    private boolean backingUp;
    private CompactStats compactStats;

    private final Stopwatch sessionStopwatch = new Stopwatch();
    private long sessionSourceBytesCompleted;
    /**
     * Starts at construction time and is restamped whenever the completed byte count is set,
     * adjusted or reset.
     */
    private long sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    private long sessionActualBytesSent;
    private int sessionFilesCompleted;
    private double sessionCompletedRateInBytesPerSec;

    /**
     * Transient, so left out of Java serialization. lastProgressTz starts at 0, so the first time
     * progressCount reaches 1,000,000 the time since 0 exceeds ten minutes and a report fires at
     * once.
     */
    private transient long lastProgressTz;
    private transient long progressCount;

    private OutOfSpaceStats outOfSpace;
    /**
     * 0 while outOfSpace is null, otherwise the time it was last set.
     */
    private long outOfSpaceTimestamp;

    public BackupStats(long sourceId, long targetId, boolean isBackupTarget) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.isBackupTarget = isBackupTarget;
        // e.g. source 12 and target 34 give "12>34".
        this.idPair = sourceId + ">" + targetId;
    }

    // ================================================================================
    // Identification

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getIdPair() {
        return idPair;
    }

    public boolean isBackupTarget() {
        return isBackupTarget;
    }

    /**
     * Clears lifetime totals, then run stats; the started, validating, backing-up, not-ready,
     * out-of-space and compact fields are left as they are.
     */
    public void reset() {
        this.numFilesBackedUp = 0;
        this.manifestSize = 0;
        this.receiveRateInBytesPerSec = 0;
        this.sendRateInBytesPerSec = 0;
        this.lastBackupTimestamp = -1;
        this.lastCompletedBackupTimestamp = -1;
        // Called last and virtually, so subclass overrides of resetBackupRunStats also run on a
        // full reset.
        resetBackupRunStats();
    }

    public void resetBackupRunStats() {
        this.sessionSourceBytesCompleted = 0;
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
        this.sessionActualBytesSent = 0;
        // Only the count is cleared; lastProgressTz keeps the last report time, so the ten-minute
        // window carries over into the new run.
        this.progressCount = 0;
        this.sessionFilesCompleted = 0;
        this.sessionStopwatch.reset();
        this.sessionCompletedRateInBytesPerSec = 0;
    }

    public boolean isBackupSystemStarted() {
        return this.backupSystemStarted;
    }

    public void setBackupSystemStarted(boolean backupSystemStarted) {
        this.backupSystemStarted = backupSystemStarted;
    }

    public int getNumFilesBackedUp() {
        return this.numFilesBackedUp;
    }

    public void setNumFilesBackedUp(int numBackupFiles) {
        this.numFilesBackedUp = numBackupFiles;
    }

    public void adjustNumFilesBackedUp(int adjustment) {
        this.numFilesBackedUp += adjustment;
        // Clamped at zero, e.g. 3 adjusted by -5 gives 0; manifestSize below is not clamped.
        if (this.numFilesBackedUp < 0) {
            this.numFilesBackedUp = 0;
        }
    }

    public long getManifestSize() {
        return this.manifestSize;
    }

    public void setManifestSize(long backupSize) {
        this.manifestSize = backupSize;
    }

    public void adjustManifestSize(long adjustment) {
        this.manifestSize += adjustment;
    }

    public double getReceiveRateInBytesPerSec() {
        return this.receiveRateInBytesPerSec;
    }

    public void setReceiveRateInBytesPerSec(double receiveRate) {
        this.receiveRateInBytesPerSec = receiveRate;
    }

    public double getSendRateInBytesPerSec() {
        return this.sendRateInBytesPerSec;
    }

    public void setSendRateInBytesPerSec(double sendRate) {
        this.sendRateInBytesPerSec = sendRate;
    }

    public long getLastBackupTimestamp() {
        return this.lastBackupTimestamp;
    }

    public void setLastBackupTimestamp(long lastBackupTimestamp) {
        this.lastBackupTimestamp = lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return this.lastCompletedBackupTimestamp;
    }

    public void setLastCompletedBackupTimestamp(long lastCompletedBackupTimestamp) {
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
    }

    public boolean isOutOfSpace() {
        return this.outOfSpace != null;
    }

    public OutOfSpaceStats getOutOfSpace() {
        return this.outOfSpace;
    }

    public void setOutOfSpace(OutOfSpaceStats outOfSpace) {
        this.outOfSpace = outOfSpace;
        // Each non-null set restamps the time, even when already out of space; clearing sets it to
        // 0.
        outOfSpaceTimestamp = outOfSpace != null ? System.currentTimeMillis() : 0;
    }

    public long getOutOfSpaceTimestamp() {
        return outOfSpaceTimestamp;
    }

    public BackupNotReadyCode getBackupNotReadyCode() {
        return backupNotReadyCode;
    }

    public void setBackupNotReadyCode(BackupNotReadyCode backupNotReadyCode) {
        this.backupNotReadyCode = backupNotReadyCode;
    }

    public boolean isBackupReady() {
        // Ready exactly when no not-ready code is set.
        return backupNotReadyCode == null;
    }

    public boolean isValidating() {
        return this.validating;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public CompactStats getCompactStats() {
        return this.compactStats;
    }

    public void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    public boolean isBackingUp() {
        return this.backingUp;
    }

    public void setBackingUp(boolean backingUp) {
        this.backingUp = backingUp;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        // Both this setter and the adjuster stamp the current time, so the timestamp shows when
        // completed bytes last changed.
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    protected void adjustSessionSourceBytesCompleted(long adjustment) {
        this.sessionSourceBytesCompleted += adjustment;
        this.sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    }

    /**
     * Counts only positive adjustments. Once at least 1,000,000 has gathered, it returns true and
     * restarts the count if the limit is reached or more than ten minutes have passed since the
     * last report. Example without trace: last report 5 minutes ago and 2,000,000 gathered gives
     * false, and the count keeps growing until 100,000,000 or the ten minutes are up.
     */
    protected boolean adjustProgress(long adjustment) {
        boolean expired = false;
        if (adjustment > 0) {
            progressCount += adjustment;
            if (progressCount >= SHORT_PROGRESS_COUNT) {
                long progressLimit = log.isTraceEnabled() ? SHORT_PROGRESS_COUNT : LONG_PROGRESS_COUNT;
                long duration = System.currentTimeMillis() - lastProgressTz;
                if (progressCount >= progressLimit || duration > PROGRESS_DURATION) {
                    progressCount = 0;
                    lastProgressTz = System.currentTimeMillis();
                    expired = true;
                }
            }
        }
        return expired;
    }

    public double getSessionCompressionRatio() {
        // Compares the bytes actually sent with the source bytes completed this session through
        // Byte.getCompressionRatio.
        return Byte.getCompressionRatio(this.sessionActualBytesSent, this.sessionSourceBytesCompleted);
    }

    public long getSessionLastSourceBytesCompletedTimestamp() {
        return this.sessionLastSourceBytesCompletedTimestamp;
    }

    public long getSessionActualBytesSent() {
        return this.sessionActualBytesSent;
    }

    /**
     * BackupServerStats overrides this to also feed the same amount to adjustProgress.
     */
    public void incrementSessionActualBytesSent(long increment) {
        this.sessionActualBytesSent += increment;
    }

    public int getSessionFilesCompleted() {
        return this.sessionFilesCompleted;
    }

    public void incrementSessionFilesCompleted(int increment) {
        this.sessionFilesCompleted += increment;
    }

    public Stopwatch getSessionStopwatch() {
        return this.sessionStopwatch;
    }

    public double getSessionCompletedRateInBytesPerSec() {
        return this.sessionCompletedRateInBytesPerSec;
    }

    public void setSessionCompletedRateInBytesPerSec(double completedRateInBytesPerSec) {
        this.sessionCompletedRateInBytesPerSec = completedRateInBytesPerSec;
    }

    public Object clone() {
        try {
            // Copies by serialization instead of super.clone(), so Cloneable is not needed; any
            // failure, Errors included, is rethrown as a RuntimeException.
            Object result = Serializer.copy(this);
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone BackupStats.", e);
        }
    }

    /**
     * Scan and remaining figures come in as arguments because this class does not store them;
     * session files, bytes completed, bytes sent, compression and elapsed time come from this
     * object.
     */
    protected String toProgressString(boolean scanning, int numFilesScanned, long numBytesScanned,
            int numRemainingFilesToBackup, long numRemainingSourceBytes, double estimatedTimeRemaining,
            double rateInBytesPerSec) {

        DecimalFormat per = new DecimalFormat("0.0%");
        StringBuilder b = new StringBuilder();

        b.append(getIdPair());
        b.append(", scanned = ").append(numFilesScanned).append(" (").append(Formatter.getSizeString(
                Long.valueOf(numBytesScanned), Byte.Type.Decimal, true)).append(")");
        if (scanning) {
            b.append(" *scanning*");
        }
        b.append(", #files todo = ").append(numRemainingFilesToBackup);
        b.append(", #files completed = ").append(getSessionFilesCompleted());
        b.append(", #bytes todo = ").append(Formatter.getSizeString(Long.valueOf(numRemainingSourceBytes),
                Byte.Type.Decimal, true));
        b.append(", #bytes completed = ").append(Formatter.getSizeString(Long.valueOf(getSessionSourceBytesCompleted()),
                Byte.Type.Decimal, true));
        b.append(", #bytes sent = ").append(Formatter.getSizeString(Long.valueOf(getSessionActualBytesSent()),
                Byte.Type.Decimal, true));
        b.append(", (").append(per.format(getSessionCompressionRatio())).append(" compression)");
        b.append(", elapsed = ").append(getSessionStopwatch());
        // The estimate is scaled by 1000 and rounded before formatting, e.g. 12.3456 becomes
        // 12346.
        b.append(", est rem = ").append(Time.getLoggingElapsedTimeShortString(Math.round(estimatedTimeRemaining * 1000)));
        // The rate is cast to long, dropping any fraction, and formatted with
        // getFileSizeStringAsBits.
        b.append(", rate = ").append(Formatter.getFileSizeStringAsBits(Long.valueOf((long) rateInBytesPerSec)))
                .append("ps");
        double completedRate = getSessionCompletedRateInBytesPerSec();
        // Effective speed appears only once a positive completed rate has been set; the default 0
        // leaves it out.
        if (completedRate > 0.0) {
               b.append(", effective speed = ").append(Formatter.getFileSizeString(Long.valueOf((long) completedRate)))
                .append("ps");
        }

        return b.toString();
    }

    public abstract String toProgressString(Long backupSetId);

    public String toString() {
        DecimalFormat per = new DecimalFormat("0.00%");
        DecimalFormat rate = new DecimalFormat("0.000");
        StringBuilder b = new StringBuilder();
        // Opens with the short class name and hash code, then "[ "; the bracket is left open so
        // subclasses can append fields, and BackupServerStats closes it.
        b.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode());

        // BT marks a backup target, BS the other side.
        b.append("[ ").append(isBackupTarget ? "BT " : "BS ");
        b.append(getIdPair());
        b.append(", backupSystemStarted=").append(this.backupSystemStarted);
        b.append(", backupNotReadyCode=").append(this.backupNotReadyCode);
        b.append(", outOfSpace=").append(this.outOfSpace);
        b.append(", outOfSpaceTimestamp=").append(tod(this.outOfSpaceTimestamp));
        b.append(", validating=").append(this.validating);
        b.append(", backingUp=").append(this.backingUp);
        b.append(", numFilesBackedUp=").append(this.numFilesBackedUp);
        b.append(", manifestSize=").append(this.manifestSize);
        b.append(", receiveRateInBytesPerSec(B/s)=").append(rate.format(this.receiveRateInBytesPerSec));
        b.append(", sendRateInBytesPerSec(B/s)=").append(rate.format(this.sendRateInBytesPerSec));
        b.append(", lastBackupTimestamp=").append(tod(this.lastBackupTimestamp));
        b.append(", lastCompletedBackupTimestamp=").append(tod(this.lastCompletedBackupTimestamp));
        b.append(", compactStats=").append(this.compactStats);
        b.append(", Session: ");
        b.append(", sessionSourceBytesCompleted=").append(this.sessionSourceBytesCompleted);
        b.append(" (" + per.format(getSessionCompressionRatio()) + ")");
        b.append(", sessionLastSourceBytesCompletedTimestamp=").append(this.sessionLastSourceBytesCompletedTimestamp);
        b.append(", sessionActualBytesSent=").append(this.sessionActualBytesSent);
        b.append(", sessionFilesCompleted=").append(this.sessionFilesCompleted);
        b.append(", sessionStopwatch=").append(this.sessionStopwatch);
        b.append(", sessionCompletedRateInBytesPerSec(B/s)=").append(this.sessionCompletedRateInBytesPerSec);
        return b.toString();
    }

    protected static String tod(long tz) {
        // Positive values print as a Date, anything else as the raw number, e.g. -1 or 0.
        return String.valueOf(tz > 0 ? new Date(tz) : Long.valueOf(tz));
    }

}
