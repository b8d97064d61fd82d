/*
 * Pairs a destination with a backup set id and answers the selector's questions by delegating to
 * the destination, for its distance ranking and for its stats on this set.
 */
package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.save.FileTodoStats;

/**
 * One backup set going to one destination: what the selector chooses between.
 */
class TargetSet implements ISelectableTargetSet<TargetSet> {

	private final BackupClient backupTarget;
	private final Long backupSetId;

	TargetSet(BackupClient backupTarget, Long backupSetId) {
		this.backupTarget = backupTarget;
		this.backupSetId = backupSetId;
	}

	public BackupClient getBackupTarget() {
		return backupTarget;
	}

	public Long getBackupSetId() {
		return backupSetId;
	}

	public FileTodoStats getStats() {
		// The stats are looked up again on each call, so getNumRemainingFilesToBackup returns the
		// destination's current count.
		return backupTarget.getStats().getFileTodoStats(backupSetId);
	}

	/**
	 * Negative when this destination is nearer (direct, then LAN, then WAN).
	 */
	@Override
	public int compareDistance(TargetSet other) {
		return backupTarget.compareDistance(other.backupTarget);
	}

	@Override
	public int getNumRemainingFilesToBackup() {
		return getStats().getNumRemainingFilesToBackup();
	}

	@Override
	public String toId() {
		return backupTarget.getTargetId() + ":" + backupSetId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TargetSet)) {
			return false;
		}
		TargetSet o = (TargetSet) obj;
		// A null set id equals only another null set id.
		return backupTarget.getTargetId() == o.backupTarget.getTargetId()
				&& (backupSetId == null ? o.backupSetId == null : backupSetId.equals(o.backupSetId));
	}

	@Override
	public int hashCode() {
		// Hashing the id string gives equal sets equal hashes: target 42 with set 7 gives "42:7",
		// and a null set gives "42:null".
		return toId().hashCode();
	}

	@Override
	public String toString() {
		return "TargetSet[" + toId() + "]";
	}
}
