/*
 * Tracks the progress of one file through a backup save. It wraps an immutable FileTodoIndex,
 * which supplies the file and its source length, and it keeps running counts of source bytes
 * analyzed and sent plus a done flag for each phase. The ratio methods turn those counters into a
 * fraction of the index's source length. Only the index, flags and counters are serialized:
 * lastVersion, startTime, backupSetId and fileStat are transient, so after deserialization they
 * read back as null or 0 until set again.
 */
package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;

public class FileTodo implements Serializable {
    private final FileTodoIndex fileTodoIndex;
    private transient Version lastVersion;
    private transient long startTime;
    private boolean doneAnalyzing;
    private long numSourceBytesAnalyzed;
    private boolean doneSending;
    private long numSourceBytesCompleted;
    private transient Long backupSetId;
    private transient FileStat fileStat;

    private static final long serialVersionUID = 6995955624477918355L;

    public FileTodo(FileTodoIndex fileTodoIndex) {
        this.fileTodoIndex = fileTodoIndex;
    }

    public FileTodoIndex getFileTodoIndex() {
        return fileTodoIndex;
    }

    public BackupFile getBackupFile() {
        return fileTodoIndex.getBackupFile();
    }

    public Version getLastVersion() {
        return lastVersion;
    }

    /**
     * The setters for lastVersion and fileStat are package-private, so only code in this package
     * can set them.
     */
    void setLastVersion(Version lastVersion) {
        this.lastVersion = lastVersion;
    }

    FileStat getFileStat() {
        return fileStat;
    }

    void setFileStat(FileStat fileStat) {
        this.fileStat = fileStat;
    }

    public long getNumSourceBytesAnalyzed() {
        return numSourceBytesAnalyzed;
    }

    /**
     * Adds to the running total with no bound check; a total above the source length is tolerated
     * because the ratio methods cap at 1.
     */
    public void incrementNumSourceBytesAnalyzed(long increment) {
        numSourceBytesAnalyzed += increment;
    }

    public long getNumSourceBytesCompleted() {
        return numSourceBytesCompleted;
    }

    public void incrementNumSourceBytesCompleted(long increment) {
        numSourceBytesCompleted += increment;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isDoneAnalyzing() {
        return doneAnalyzing;
    }

    public void doneAnalyzing() {
        doneAnalyzing = true;
    }

    public boolean isDoneSending() {
        return doneSending;
    }

    public void doneSending() {
        doneSending = true;
    }

    /**
     * Returns 1 once doneAnalyzing is set or once the analyzed count reaches the source length.
     * That also covers a zero-length file, where 0 of 0 gives 1 without dividing. Otherwise, for
     * example 250 of 1000 bytes, the value comes from MathUtils.getRatio.
     */
    public double getAnalysisCompletionRatio() {
        double result = 1;
        if (!doneAnalyzing) {
            final long top = numSourceBytesAnalyzed;
            final long bottom = fileTodoIndex.getSourceLength();
            if (top < bottom) {
                result = MathUtils.getRatio(top, bottom);
            }
        }
        return result;
    }

    /**
     * Applies the same rule as the analysis ratio, but to bytes sent and the doneSending flag.
     */
    public double getCompletionRatio() {
        double result = 1;
        if (!doneSending) {
            final long top = numSourceBytesCompleted;
            final long bottom = fileTodoIndex.getSourceLength();
            if (top < bottom) {
                result = MathUtils.getRatio(top, bottom);
            }
        }
        return result;
    }

    public String getPercentCompletedText() {
        // DecimalFormat's percent pattern multiplies by 100, so a ratio of 0.25 prints as 25.00%.
        final DecimalFormat per = new DecimalFormat("0.00%");
        return per.format(getCompletionRatio());
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public void setBackupSetId(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    /**
     * Leaves out backupSetId and fileStat; the %completed figure is recomputed from
     * getCompletionRatio on each call.
     */
    public String toString() {
        final DecimalFormat per = new DecimalFormat("0.00%");
        final StringBuffer buffer = new StringBuffer();
        buffer.append("FileTodo[");
        buffer.append("fileTodoIndex = ").append(fileTodoIndex);
        buffer.append(", lastVersion = ").append(lastVersion);
        buffer.append(", startTime = ").append(startTime);
        buffer.append(", doneAnalyzing = ").append(doneAnalyzing);
        buffer.append(", numSourceBytesAnalyzed = ").append(numSourceBytesAnalyzed);
        buffer.append(", doneSending = ").append(doneSending);
        buffer.append(", %completed = ").append(per.format(getCompletionRatio()));
        buffer.append(", numSourceBytesCompleted = ").append(numSourceBytesCompleted);
        buffer.append("]");
        return buffer.toString();
    }
}
