package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Counter;

public class LocalRestoreQueue extends RestoreQueue {
	/**
	 * Minimum gap between rate updates: 1000 * 10 ms = 10 seconds.
	 */
	private static final long RATE_INTERVAL = 1000 * 10;

	private static final Logger log = Logger.getLogger(LocalRestoreQueue.class.getName());

	/**
	 * Rolling byte counter fed with restored source bytes and their timestamps; it is reset at
	 * each restore start.
	 */
	private final Counter ioCounter = new Counter(5000, 30);
	/**
	 * Starts at construction time, so the first gatherIoRate call updates the rates immediately.
	 */
	private long nextIoCheck = System.currentTimeMillis();
	private int ioCheckCount;

	private RestoreStats localRestoreStats;

	/**
	 * Read once at construction from the backup manager.
	 */
	private final boolean hostedDestination;

	public LocalRestoreQueue(BackupServer backupSource, ManifestManager manifestManager, RestoreJob restoreJob) {
		super(backupSource, manifestManager, restoreJob);
		this.hostedDestination = backupSource.getBackupManager().isHostedDestination();
	}

	public RestoreStats getLocalRestoreStats() {
		return localRestoreStats;
	}

	@Override
	protected RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception {
		return restoreHandler.executeLocalRestore();
	}

	@Override
	protected void kill(String msg, Throwable e) {
		super.kill(msg, e);
		// Besides the base shutdown, tells the backup source to stop the local restore.
		backupSource.stopLocalRestore(false, 0);
	}

	@Override
	protected boolean isOk() {
		return true;
	}

	@Override
	protected boolean shouldSkipFile(IBackupFile backupFile) {
		if (hostedDestination) {
			// For a hosted destination, entries that are not a directory, a regular file or a
			// resource file are skipped. Otherwise nothing is skipped.
			return !backupFile.isDirectory() && !backupFile.isFile() && !backupFile.isResourceFile();
		}
		return false;
	}

	@Override
	protected void restoreStarted(RestoreJob restoreJob) throws Exception {
		// A null job means the restore was cancelled before it started. The stats stay unset and
		// no start event is sent.
		if (restoreJob != null) {
			localRestoreStats = new RestoreStats(backupSource.getSourceId(), backupSource.getTargetId(),
					backupSource.isBackupClient());
			localRestoreStats.init(restoreJob);
			ioCounter.reset();
			log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + restoreJob);
			backupSource.sendEvent(new RestoreStartedEvent(backupSource, restoreJob));
		} else {
			log.info("Local Restore started but already cancelled, instructions are null! " + this);
		}
	}

	@Override
	protected void restoreStopped(boolean completed, boolean error) throws Exception {
		RestoreStats rs = getLocalRestoreStats();
		// Problem and checksum counts come from the stats, so this depends on restoreStarted
		// having created them.
		restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
		if (error) {
			log.info("Local restore stopped due to error, delaying resume time by 1 hour");
			// On error the job is flagged to delay its resume.
			restoreJob.setErrorDelay();
		}

		localRestoreStats.stopped(restoreJob);

		log.info("-->> Local Restore " + (restoreJob.isCompleted() ? "COMPLETED" : "STOPPED") + "! "
				+ localRestoreStats.toProgressString() + ", " + restoreJob);

		// Final rate update before the stop event carries the stats. It only takes effect if ten
		// seconds have passed since the last update.
		gatherIoRate();

		backupSource.sendEvent(new RestoreStoppedEvent(backupSource, localRestoreStats, restoreJob));
	}

	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
		long numSourceBytes = secureFileVersion.getVersion().getSourceLength();
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
		localRestoreStats.setCurrentFile(fileVersion.getPath(), numSourceBytes);
	}

	@Override
	public void trackRestoreData(BackupData backupData) {
		localRestoreStats.restoreBackupData(backupData);
		long numSourceBytes = backupData.getSourceLength();
		// Records the byte count with the current time so the counter can derive rates.
		ioCounter.add(numSourceBytes, System.currentTimeMillis());
		gatherIoRate();
	}

	@Override
	protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
		localRestoreStats.fileRestoreDone(secureFileVersion);
		// Copies the last file id and the running totals into the job after each file, so the job
		// reflects progress so far.
		restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
		restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
		restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());

		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
		// Directories update the stats but produce no done event.
		if (!fileVersion.isDirectory()) {
			backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
		}

		gatherIoRate();
	}

	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
		// A missing result is replaced with an unknown problem for the file's source path, so the
		// failure is still counted.
		if (result == null) {
			result = new RestoreResult(false, fileVersion.getBackupFile().getSourcePath());
			result.setProblemUnknown();
		}
		// The failed event is sent only when the stats accept the problem result.
		if (localRestoreStats.addProblemResult(result)) {
			backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));
		}

		gatherIoRate();
	}

	private void gatherIoRate() {
		long now = System.currentTimeMillis();
		if (now >= nextIoCheck) {
			nextIoCheck = now + RATE_INTERVAL;
			double ioRate = ioCounter.getRate();
			double ioAvgRate = ioCounter.getAverageRate();
			// Both directions get the average rate; the current rate is only logged.
			localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
			localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);

			// every 6 checks
			if (++ioCheckCount >= 6) {
				if (log.isDebugEnabled()) {
					log.debug("LOCAL RESTORE IO:: " + backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":" + ioAvgRate);
				}
				ioCheckCount = 0;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("LocalRestoreQueue").append("@").append(this.hashCode()).append("[ ");
		buffer.append(super.toString());
		buffer.append("]");
		return buffer.toString();
	}
}
