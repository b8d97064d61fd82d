/*
 * Base for queued background work tied to a backup entity. It records the entity's session id at
 * construction and reports itself invalid once the entity has moved to another session, so stale
 * work can be recognised. Subclasses supply performWork, and the id, priority and string form are
 * built from the entity and this snapshot.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.ABackgroundWork;
import com.renrilin.utils.LangUtils;

public abstract class ABackupWork extends ABackgroundWork {

	private final BackupEntity backupEntity;
	/**
	 * Session id captured at construction; -1 when no entity was given.
	 */
	private final long sessionId;

	public ABackupWork(BackupEntity backupEntity) {
		this(null, backupEntity);
	}

	public ABackupWork(String workName, BackupEntity backupEntity) {
		super(workName);
		this.backupEntity = backupEntity;
		sessionId = this.backupEntity != null ? this.backupEntity.getSessionId() : -1;
	}

	@Override
	public String getId() {
		// Falls back to the identity hash as a string when there is no entity, so each such work
		// still gets an id.
		return this.backupEntity != null ? this.backupEntity.getIdPair() : "" + this.hashCode();
	}

	public BackupEntity getBackupEntity() {
		return this.backupEntity;
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		// Work without an entity, or captured with a session id of zero or less, is always valid.
		// Otherwise it stays valid only while the entity reports the captured session id: captured
		// 7 and now 8 gives false.
		if (backupEntity != null && sessionId > 0) {
			if (backupEntity.getSessionId() == sessionId) {
				valid = true;
			} else {
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public abstract void performWork();

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
		buffer.append("workName = ").append(this.getWorkName());
		buffer.append(", enqueueTimestamp = ").append(getEnqueueTimestamp());
		buffer.append(", priority = ").append(getPriority());
		buffer.append(", sessionId = ").append(sessionId);
		buffer.append(", backupEntity = ").append(backupEntity);
		buffer.append("]");
		return buffer.toString();
	}
}
