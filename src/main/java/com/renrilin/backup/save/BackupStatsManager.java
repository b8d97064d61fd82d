package com.renrilin.backup.save;

import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Counter;

public final class BackupStatsManager {
	private static final Logger log = Logger.getLogger(BackupQueue.class.getName());

	private final BackupClientStats stats;
	private final Counter comCounter = new Counter(5 * 1000, 30); // thirty, 5 second intervals

	/**
	 * Encapsulates statistical information in {@link BackupClientStats} instance provided via constructor.
	 */
	public BackupStatsManager(BackupClientStats stats) {
		this.stats = stats;
		comCounter.setNumToThrowAway(1); // discard the first sample
	}

	// ========================================================================
	// Getters
	// ========================================================================

	final BackupClientStats getStats() {
		return stats;
	}

	// ===========================================================================
	// Methods
	// ===========================================================================

	final void updateScan(Long backupSetId, boolean scanning, int numFiles, long numBytes) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.setScanning(scanning);
		fts.setNumFilesScanned(numFiles);
		fts.setNumBytesScanned(numBytes);
	}

	final void setFileCheck(Long backupSetId, boolean fileCheck) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.setFileCheck(fileCheck);
	}

	final void deleteFileTodoStats(Long backupSetId) {
		stats.removeFileTodoStats(backupSetId);
	}

	final void resetFileTodoStats(Long backupSetId) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.resetFileTodoStats();
	}

	final void clearRetries(Long backupSetId) {
		// Keep the FileTodoStats but simply reset the retries.
		stats.getFileTodoStats(backupSetId).setNumRetries(0);
	}

	final void adjustNumRetries(Long backupSetId, int adjustment) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRetries(adjustment);
	}

	final void adjustSessionDeltaSummary(DeltaBlockStats deltaBlockStats) {
		stats.getSessionDeltaBlockStats().append(deltaBlockStats);
	}

	final void setFileTodoSetInfo(Long backupSetId, FileTodoSet fileTodoSet) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(fileTodoSet.getNumTodos());
		fts.adjustNumRemainingSourceBytes(fileTodoSet.getNumSourceBytes());
	}

	/**
	 * Mirrors removeFileTodoIndex: each file added here must later be removed with the same source
	 * length, or the remaining counts drift.
	 */
	final void addFileTodoIndex(Long backupSetId, FileTodoIndex fileTodoIndex) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(1);
		long numSourceBytes = fileTodoIndex.getSourceLength();
		fts.adjustNumRemainingSourceBytes(numSourceBytes);
	}

	final void removeFileTodoIndex(Long backupSetId, FileTodoIndex fileTodoIndex) {
		FileTodoStats fts = stats.getFileTodoStats(backupSetId);
		fts.adjustNumRemainingFilesToBackup(-1);
		long numSourceBytes = fileTodoIndex.getSourceLength();
		fts.adjustNumRemainingSourceBytes(-numSourceBytes);
	}

	final void removeInProgressFileTodo(Long backupSetId, FileTodo todo) {
		removeFileTodoIndex(backupSetId, todo.getFileTodoIndex());
		long bytesCompleted = todo.getNumSourceBytesCompleted();
		// Example with a source length of 1000 and 600 bytes already counted: if done sending, 400
		// more is added so the whole file counts as completed; if not, 600 is subtracted.
		if (todo.isDoneSending()) {
			// Done sending: count the remaining source bytes as completed
			long bytesTodo = todo.getFileTodoIndex().getSourceLength();
			if (bytesTodo != bytesCompleted) {
				adjustSessionSourceBytesCompleted(bytesTodo - bytesCompleted);
			}
		} else {
			// Not done sending: take back the bytes counted so far
			adjustSessionSourceBytesCompleted(-bytesCompleted);
		}
		if (finest()) log.trace("removeInProgressFileTodo: STATS=" + stats);
	}

	/**
	 * Existing blocks count as both analyzed and completed at once, with no bytes sent.
	 */
	final void addExistingBlock(FileTodo fileTodo, long numSourceBytes) {
		adjustSessionSourceBytesCompleted(numSourceBytes);
		fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
		// let the analyzed stats know this was received
		fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
	}

	synchronized void addBackupData(FileTodo fileTodo, int numSourceBytes) {
		// Track the number of source bytes analyzed for a single file
		fileTodo.incrementNumSourceBytesAnalyzed(numSourceBytes);
	}

	/**
	 * Source bytes drive completion progress, while actual bytes feed both the session sent total
	 * and the remote manifest size.
	 */
	final void sendBackupData(FileTodo fileTodo, int numActualBytes, int numSourceBytes) {
		fileTodo.incrementNumSourceBytesCompleted(numSourceBytes);
		adjustSessionSourceBytesCompleted(numSourceBytes);
		// Track the number of actual bytes sent for a session
		stats.incrementSessionActualBytesSent(numActualBytes);
		stats.incrementRemoteManifestSize(numActualBytes);
	}

	private final void adjustSessionSourceBytesCompleted(long numBytes) {
		stats.adjustSessionSourceBytesCompleted(numBytes);
		// Only positive amounts are sampled, so retractions from removeInProgressFileTodo lower
		// the session total but never enter the rate average.
		if (numBytes > 0) {
			comCounter.add(numBytes, System.currentTimeMillis());
			stats.setSessionCompletedRateInBytesPerSec(comCounter.getAverageRate());
		}
	}

	void setAnalyzingFileTodo(Long backupSetId, FileTodo fileTodo) {
		stats.getFileTodoStats(backupSetId).setAnalyzingFileTodo(fileTodo);
	}

	void setSendingFileTodo(Long backupSetId, FileTodo fileTodo) {
		stats.getFileTodoStats(backupSetId).setSendingFileTodo(fileTodo);
	}

	final long getSessionSourceBytesCompleted() {
		return stats.getSessionSourceBytesCompleted();
	}

	/**
	 * Returns the actual bytes counted by sendBackupData, not source bytes.
	 */
	final long getSessionSourceBytesSent() {
		return stats.getSessionActualBytesSent();
	}

	final void startBackupRun(Long backupSetId) {
		stats.resetBackupRunStats();
		stats.getFileTodoStats(backupSetId).clearTodos();
		// Resetting the counter starts each run's completion rate from fresh samples.
		comCounter.reset();
	}

	final void stopBackupRun(Long backupSetId) {
		stats.getFileTodoStats(backupSetId).clearTodos();
		stats.getSessionStopwatch().stop();
	}

	@Override
	public String toString() {
		return "" + stats;
	}

	private static final boolean finest() {
		return log.isTraceEnabled();
	}

}
