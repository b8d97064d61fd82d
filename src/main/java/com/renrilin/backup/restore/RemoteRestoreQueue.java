/*
 * Adapts the restore queue to a restore run from this destination. Each hook the base queue calls
 * is forwarded to the backup source, and the start, each failed file and the stop are also sent to
 * the client as messages.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;

/**
 * The destination's side of a remote restore: walks the job's files in the archive and sends each
 * file's version, metadata and blocks to the client, which writes the files.
 */
public class RemoteRestoreQueue extends RestoreQueue {

	private static final Logger log = Logger.getLogger(RemoteRestoreQueue.class.getName());

	public RemoteRestoreQueue(BackupServer backupSource, ManifestManager manifestManager, SecureRestoreJob restoreJob) {
		super(backupSource, manifestManager, restoreJob);
	}

	/**
	 * The client already has the hardlinked file, so the blocks of the file in progress are no
	 * longer sent.
	 */
	public void remoteRestoreFileHardlinked(FileId fileId) {
		// Only the handler restoring the named file is switched to hardlink mode; a notice for any
		// other file, or one that arrives while no file is in progress, is ignored.
		RestoreHandler handler = getCurrentHandler();
		if (handler != null && handler.getSecureFileVersion().getFileId().equals(fileId)) {
			log.info(msg("Remote restore file hardlinked - fileId=" + fileId));
			handler.setRestoreHardlinked();
		}
	}

	@Override
	protected boolean isOk() {
		return backupSource.isConnected() && !backupSource.isClosing();
	}

	@Override
	protected void kill(String msg, Throwable e) {
		super.kill(msg, e);
		// Once the base queue is killed, the source's remote restore is stopped as well.
		backupSource.stopRemoteRestore(false, 0);
	}

	@Override
	protected void restoreStarted(RestoreJob job) throws Exception {
		backupSource.restoreStarted(job);
		backupSource.sendMessage(new RestoreStartedMessage());
	}

	@Override
	protected RestoreResult processRestoreTodo(RestoreHandler handler) throws Exception {
		return handler.executeRemoteRestore();
	}

	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion fileVersion) throws Exception {
		backupSource.fileRestoreStarted(fileVersion);
	}

	@Override
	public void trackRestoreData(BackupData data) {
		backupSource.restoreBackupData(data);
	}

	@Override
	protected void notifyFileRestoreDone(SecureFileVersion fileVersion) throws Exception {
		backupSource.fileRestoreDone(fileVersion);
		// The job records the last finished file id only after the source was told, so if
		// notifying the source throws, the previous id stays.
		restoreJob.setLastRestoreFileId(fileVersion.getFileId());
	}

	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) throws Exception {
		backupSource.fileRestoreFailed(fileVersion, result);
		backupSource.sendMessage(new FileRestoreFailedMessage(fileVersion));
	}

	@Override
	protected void restoreStopped(boolean completed, boolean error) throws Exception {
		RestoreStats rs = backupSource.getRemoteRestoreStats();
		// The job is marked with the problem and failed-checksum counts from the source's remote
		// restore stats before the source is told that the restore stopped.
		restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
		backupSource.restoreStopped(restoreJob);
		// On a dropped connection the stop message is skipped, while the job is still marked and
		// reported to the source.
		if (backupSource.isConnected()) {
			backupSource.sendMessage(new RestoreStoppedMessage(completed, error, restoreJob.getSessionTimestamp()));
		}
	}

	@Override
	public String toString() {
		return "RemoteRestoreQueue@" + hashCode() + "[ " + super.toString() + "]";
	}
}
