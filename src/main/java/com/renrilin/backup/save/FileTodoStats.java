package com.renrilin.backup.save;

import com.renrilin.backup.watcher.ScheduledFileQueue;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DecimalFormat;

/**
 * Holder for a subset of stats which concern the file todo queue.
 */
public final class FileTodoStats extends BackupSetStats {

    private static final long serialVersionUID = -4439048242926051764L;

    private boolean selectedForBackup; // is the backup set selected for backup (online)
    private long resumeTime; // time in the future when the backup set should start backing up again
    private FileTodo analyzingFileTodo; // The current file being analyzed
    private FileTodo sendingFileTodo; // The current file being sent

    public FileTodoStats(long sourceGuid, long targetGuid, Long backupSetId) {
        super(sourceGuid, targetGuid, backupSetId);
    }

    public boolean isSelectedForBackup() {
        return this.selectedForBackup;
    }

    public void setSelectedForBackup(boolean selectedForBackup) {
        this.selectedForBackup = selectedForBackup;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void clearResumeTime() {
        setResumeTime(0);
    }

    /**
     * Paused only while resumeTime is still in the future; a cleared resumeTime of 0 is never
     * paused.
     */
    public boolean isPaused() {
        return getRemainingResumeInMillis() > 0;
    }

    public long getRemainingResumeInMillis() {
        long remaining = resumeTime - Time.getNowInMillis();
        // Clamped so a past resumeTime reads as 0, never negative.
        if (remaining <= 0) {
            remaining = 0;
        }
        return remaining;
    }

    public FileTodo getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public void setAnalyzingFileTodo(FileTodo analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    public FileTodo getSendingFileTodo() {
        return sendingFileTodo;
    }

    public void setSendingFileTodo(FileTodo currentFileTodo) {
        this.sendingFileTodo = currentFileTodo;
    }

    @Override
    public void resetFileTodoStats() {
        super.resetFileTodoStats();
        clearTodos();
    }

    /**
     * Clear the todos (analyzing, sending).
     */
    public void clearTodos() {
        setAnalyzingFileTodo(null);
        setSendingFileTodo(null);
    }

    /**
     * Updates the scheduled file stats based on the stats from the ScheduledFileStats.
     * 
     * @param scheduledFileStats
     */
    public void updateScheduleFileStats(ScheduledFileQueue.ScheduledFileStats scheduledFileStats) {
        // Copies the scheduled file count, bytes and next scheduled time as they are.
        setNumScheduledFiles(scheduledFileStats.getNumFiles());
        setNumScheduledBytes(scheduledFileStats.getNumBytes());
        setNextScheduledTime(scheduledFileStats.getNextScheduledTime());
    }

    /**
     * The remaining source bytes, but adjusted with the sending or scanning file todo if needed. We do this so that were
     * more often counting from the beginning (more accurate) and less often from the end (inaccurate)... particularly
     * for the ESTIVATOR's benefit.
     * 
     * @return
     */
    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        long todoCompletedBytes = 0;
        FileTodo todo = getSendingFileTodo();
        if (todo == null || todo.isDoneSending()) {
            todo = getAnalyzingFileTodo();
            if (todo != null && !todo.isDoneAnalyzing()) {
                todoCompletedBytes = todo.getNumSourceBytesAnalyzed();
            }
        } else {
            todoCompletedBytes = todo.getNumSourceBytesCompleted();
        }

        long remainingSourceBytes = getNumRemainingSourceBytes();

        // The result can go negative if completed bytes exceed the remaining count.
        return (remainingSourceBytes - todoCompletedBytes);
    }

    public double getEstimatedTimeRemaining(boolean useCurrentTodo, double sessionCompletedRateInBytesPerSec) {
        long numSourceBytes = useCurrentTodo ? getNumRemainingSourceBytesAdjustedWithTodo()
            : getNumRemainingSourceBytes();
        return MathUtils.getDuration(numSourceBytes, sessionCompletedRateInBytesPerSec);
    }

    public double getCompletionRatio() {
        return getCompletionRatio(true);
    }

    public String getPercentCompleteText(boolean useCurrentTodo) {
        // The percent pattern multiplies by 100, so 0.75 becomes "75.00%".
        DecimalFormat format = new DecimalFormat("0.00%");
        return format.format(getCompletionRatio(useCurrentTodo));
    }

    public double getCompletionRatio(boolean useCurrentTodo) {
        long rem = useCurrentTodo ? getNumRemainingSourceBytesAdjustedWithTodo() : getNumRemainingSourceBytes();
        long numBytesScanned = getNumBytesScanned();
        // Example: 1000 bytes scanned and 250 remaining gives a ratio of 0.75. A negative
        // remaining count makes top exceed bottom, which is reported as 1.0.
        long top = numBytesScanned - rem;
        long bottom = numBytesScanned;
        // session.remaining bytes can be out of whack and over 100% for a
        // while...
        // until things get cleaned up a bit, just cap it at 100%
        return top > bottom ? 1.0 : MathUtils.getRatio(top, bottom);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        builder.append(", selectedForBackup=").append(selectedForBackup);
        builder.append(", resumeTime=").append(tod(resumeTime));
        builder.append("]");
        return builder.toString();
    }

}
