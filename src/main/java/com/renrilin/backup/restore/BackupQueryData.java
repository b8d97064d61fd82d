/*
 * Serializable request for a backup query on one source/target pair and file. It carries a point
 * in time, whether deleted files are included, and an optional batch window made of the last file
 * id and a batch size. One constructor builds an interrupt request that carries only the pair and
 * the file id; the others build a normal query with interrupt set to false. The error code is the
 * only mutable field and is set after construction to report failure; hasError is true once it is
 * non-null.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

public class BackupQueryData implements Serializable {
	private static final long serialVersionUID = -4038104131497063355L;

	/**
	 * Only non-final field; null means no error has been reported.
	 */
	private BackupQueryErrorCode errorCode;
	private final long sourceId;
	private final long targetId;
	private final FileId fileId;
	private final long timestamp;
	private final boolean includeDeleted;
	private final FileId batchLastFileId;
	private final int batchSize;
	private final boolean interrupt;

	public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
		// No batch start and a batch size of Integer.MAX_VALUE, so the batch size places no
		// practical limit.
		this(sourceId, targetId, fileId, timestamp, includeDeleted, null, Integer.MAX_VALUE);
	}

	public BackupQueryData(long sourceId, long targetId, FileId fileId, boolean interrupt) {
		// use this constructor when you just want to interrupt a running query job
		assert interrupt : "Only use this constructor to interrupt an already running query job.";
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.fileId = fileId;
		this.timestamp = 0;
		this.includeDeleted = false;
		this.batchLastFileId = null;
		this.batchSize = 0;
		this.interrupt = true;
	}

	public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
			FileId batchLastFileId, int batchSize) {
		super();
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.fileId = fileId;
		this.timestamp = timestamp;
		this.includeDeleted = includeDeleted;
		this.batchLastFileId = batchLastFileId;
		this.batchSize = batchSize;
		this.interrupt = false;
	}

	public BackupId getBackupId() {
		// Builds a new BackupId from the two ids on each call.
		return new BackupId(sourceId, targetId);
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	public FileId getFileId() {
		return fileId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public BackupQueryErrorCode getErrorCode() {
		return errorCode;
	}

	public boolean hasError() {
		return errorCode != null;
	}

	public void setErrorCode(BackupQueryErrorCode resultCode) {
		this.errorCode = resultCode;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public FileId getBatchLastFileId() {
		return batchLastFileId;
	}

	public boolean isInterrupt() {
		return interrupt;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupQueryData[ ");
		buffer.append(getBackupId());
		buffer.append(", fileId=").append(this.fileId);
		// Interrupt requests print only the pair, the file id and the interrupt flag, because
		// their query fields are left at defaults.
		if (!interrupt) {
			buffer.append(", timestamp=").append(this.timestamp);
			// A zero timestamp prints the current date; any other value prints the stored time
			// formatted as MM/dd/yy.
			if (this.timestamp == 0) {
				buffer.append(", date=").append(Formatter.getDateString(new Date()));
			} else {
				buffer.append(", date=").append(Formatter.getDateString(timestamp, "MM/dd/yy"));
			}
			buffer.append(", includeDeleted=").append(this.includeDeleted);
			if (this.batchLastFileId != null) {
				buffer.append(", batchLastFileId=").append(batchLastFileId);
			}
			buffer.append(", batchSize=").append(this.batchSize);
		} else {
			buffer.append(", interrupt");
		}
		if (errorCode != null) {
			buffer.append(", errorCode=").append(this.errorCode);
		}
		buffer.append(" ]");
		return buffer.toString();
	}

}
