package com.renrilin.backup.selector;

/**
 * A destination and backup set the user asked to back up now. The request lapses after an hour.
 */
class RequestedTargetSet {

	static final long EXPIRE_MILLIS = 60 * 60 * 1000L;

	private final long targetGuid;
	private final Long backupSetId;
	private final long requestedTimestamp = System.currentTimeMillis();

	RequestedTargetSet(long targetGuid, Long backupSetId) {
		this.targetGuid = targetGuid;
		this.backupSetId = backupSetId;
	}

	public long getTargetGuid() {
		return targetGuid;
	}

	public Long getBackupSetId() {
		return backupSetId;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() - requestedTimestamp > EXPIRE_MILLIS;
	}

	@Override
	public String toString() {
		return "RequestedTargetSet[" + targetGuid + ":" + backupSetId + "]";
	}
}
