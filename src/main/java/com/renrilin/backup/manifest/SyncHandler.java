/*
 * Base class for one sync session on a backup entity: open records the sync timestamp and validity
 * flags and marks the handler active, and close ends it. Incoming sync messages are accepted only
 * while open and only when their timestamp matches the one given to open. Outgoing messages are
 * dropped while closed, and SyncControl lets long-running work stop by throwing SyncStopped once
 * the handler closes, or otherwise pass through the entity's throttler. Subclasses supply the
 * ManifestManager and use these helpers for logging, site-local flags and marking the manifest
 * validated.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.message.manifest.sync.ABackupSyncMessage;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;

public abstract class SyncHandler<T extends BackupEntity> {
	private final static Logger log = Logger.getLogger(SyncHandler.class.getName());

	/**
	 * Starts closed so nothing is accepted before open; volatile because SyncControl.check and the
	 * message helpers read it without taking the lock.
	 */
	private volatile boolean closed = true;
	protected final T backupEntity;
	private final String idPair;

	private final ThrottlerManager.ThrottlerInstance throttlerInstance;

	protected final SyncControl control;

	protected long timestamp;
	protected boolean txValid;
	protected boolean bmfValid;
	protected boolean propsValid;
	protected boolean pathsValid;

	public SyncHandler(T backupEntity) {
		this.backupEntity = backupEntity;
		// The prefix is "BT-" for a BackupClient and "BS-" otherwise, and appears in every log
		// line built by msg.
		this.idPair = (backupEntity instanceof BackupClient ? "BT-" : "BS-") + backupEntity.getIdPair();
		this.throttlerInstance = backupEntity.getThrottlerInstance();
		this.control = new SyncControl();
		log.trace("SyncHandler: Constructed. " + idPair);
	}

	/**
	 * Returns null after reporting not-ready and closing, so callers must check for null before
	 * using the manifest.
	 */
	protected Manifest openAndConfirmManifest() {
		Manifest manifest = mgr().openManifest();
		if (manifest == null) {
			log.info(msg("Manifest NOT initialized during sync, sending NOT READY and closing sync."));
			backupEntity.backupNotReady(BackupNotReadyCode.MANIFEST_NOT_INITIALIZED);
			close();
		}
		return manifest;
	}

	protected abstract ManifestManager mgr();

	/**
	 * Returns true only on the open-to-closed transition; further calls return false and log
	 * nothing.
	 */
	public synchronized boolean close() {
		boolean changed = false;
		if (!closed) {
			closed = true;
			changed = true;
			log.debug(msg("SyncHandler CLOSED"));
		}
		return changed;
	}

	/**
	 * Replacing the timestamp here makes messages stamped for any earlier sync fail confirmSync.
	 */
	public synchronized void open(long timestamp, boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid) throws IOException {
		closed = false;
		this.timestamp = timestamp;
		this.txValid = txValid;
		this.bmfValid = bmfValid;
		this.propsValid = propsValid;
		this.pathsValid = pathsValid;
		backupEntity.setValidateTime();
		log.debug(msg("SyncHandler: OPENED."));
	}

	protected boolean confirmMessage(ABackupSyncMessage message) {
		return confirmSync(message.getClass().getSimpleName(), message.getSyncTimestamp());
	}

	/**
	 * Example: after open with timestamp 100, a message stamped 99 is logged as a mismatch and
	 * returns false; if closed, it returns false whatever the timestamp.
	 */
	protected boolean confirmSync(String msg, long syncTimestamp) {
		boolean confirmed = false;
		if (closed) {
			log.info(msg("SyncHandler CLOSED while receiving " + msg));
		} else if (syncTimestamp != timestamp) {
			log.warn(msg("Sync timestamp DOES NOT MATCH current sync! syncTimestamp=" + syncTimestamp + ", " + msg));
		} else {
			confirmed = true;
		}
		return confirmed;
	}

	protected void sendMessage(IMessage message) throws MessageException {
		// A closed handler drops the message with only a log line; no exception reaches the
		// caller.
		if (closed) {
			log.info(msg("SyncHandler is CLOSED sending message=" + message));
		} else {
			backupEntity.setValidateTime();
			backupEntity.sendMessage(message);
		}
	}

	/**
	 * Sets the current backup entity's site-local flag unless the destination is hosted or a remote restore is in
	 * progress.
	 */
	protected boolean setSiteLocalIfAppropriate() {
		TargetBackupManager backupManager = backupEntity.getBackupManager();
		boolean siteLocal = false;
		// On a hosted destination or during a remote restore the flag is left alone and false is
		// returned.
		if (!backupManager.isHostedDestination() && !backupManager.isRemoteRestoreInProgress()) {
			siteLocal = backupEntity.isSiteLocal();
			backupManager.setCurrentBackupEntitySiteLocal(siteLocal, "Sync started for " + backupEntity);
		}
		return siteLocal;
	}

	protected void resetSiteLocalIfAppropriate() {
		// We don't intervene in sync cancellations.
		if (!closed) {
			TargetBackupManager backupManager = backupEntity.getBackupManager();
			if (!backupManager.isHostedDestination() && !backupManager.isRemoteRestoreInProgress()) {
				backupManager.setCurrentBackupEntitySiteLocal(false, "Sync done for " + backupEntity);
			}
		}
	}

	protected final void markAsValidated(Manifest manifest) throws IOException {
		log.info(msg("MARKING MANIFEST AS VALIDATED."));
		manifest.manifestValidated(timestamp);
	}

	protected String dumpName(String suffix) {
		// Example: timestamp 100 with suffix ".bmf" gives ".100.bmf".
		return "." + timestamp + suffix;
	}

	protected String msg(String msg) {
		// Appending this handler's toString puts the timestamp, validity flags and throttler state
		// into every log line.
		return "SYNC::" + idPair + ": " + msg + "; " + this;
	}

	protected static boolean fine() {
		return log.isDebugEnabled();
	}

	protected static boolean finest() {
		return log.isTraceEnabled();
	}

	protected void logAndClose(String msg, Throwable ex) {
		backupEntity.logAndClose(msg, ex);
	}

	protected void logAndCloseWithManifestCheck(String msg, Throwable ex) {
		backupEntity.logAndCloseWithManifestCheck(msg, ex);
	}

	protected static class SyncStopped extends ControlException {
		private static final long serialVersionUID = -535534304569792412L;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
		sb.append("timestamp=").append(timestamp);
		sb.append(", txValid=").append(txValid);
		sb.append(", bmfValid=").append(bmfValid);
		sb.append(", propsValid=").append(propsValid);
		sb.append(", pathsValid=").append(pathsValid);
		sb.append(", throttler=").append(this.throttlerInstance.getInfo());
		sb.append("]");
		return sb.toString();
	}

	protected class SyncControl implements Control {
		@Override
		public void check() throws ControlException {
			// Work that calls check between steps stops with SyncStopped once closed; otherwise
			// the call goes through the throttler before returning.
			if (closed) {
				log.info(msg("SyncHandler is CLOSED."));
				throw new SyncStopped();
			} else {
				throttlerInstance.throttle();
			}
		}
	}
}
