package com.renrilin.backup.restore;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A restore request for one source/target pair. Identity, ordering and hashing all rest on
 * restoreId alone, so two jobs with the same id are interchangeable in sets and sorted
 * collections.
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob> {

	// 	One hour in milliseconds.
	private static final long ERROR_DELAY = 3600000L;
	/**
	 * Jobs are stored through Java serialization, so changing this value makes previously written
	 * jobs unreadable.
	 */
	static final long serialVersionUID = -8783659350017400004L;

	// 	True if a restore operation has been canceled.
	private boolean canceled;

	// 	Guid of the backup target.
	private long targetId;

	// 	Guid of the backup source.
	private long sourceId;

	// 	Id of the user initiating the restore.
	private int userId;

	// 	Guid of the node of this restore.
	private long nodeGuid;

	// 	Guid of the client that is receiving the restored files.
	private long acceptingGuid;

	// 	Id of the restore job
	private long restoreId;

	// 	Indicates whether this is a local or remote restore.
	private boolean localRestore;

	// 	Groups of paths to restore, each with its timestamp.
	private LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();

	// 	List of backed up top level paths for all restore sets.
	private transient ArrayList<Path> allTopLevelPaths;

	// 	True if there are top level paths with duplicated names.
	private transient Boolean duplicateTopLevelNames;

	// 	If this has a value, this is the file path where the restored files
	//	will be written.  If it does not have a value, files will be restored
	//	to their original location(s)

	private String restorePath;

	//	Count of the number of restore problems encountered
	private int problemCount;

	//	Count of the failed checksums
	private int failedChecksumCount;

	//	True indicates that any existing files in restore path will be overwritten by a restored file having the same name.
	//	False indicates that existing files will not be overwritten.
	private boolean overwrite = true;
	private boolean validate = true;

	//	True indicates that all versions of a file will be restored.
	//	False indicates only the most recent version.
	private boolean allVersions;

	//	Id of the last file restored.
	private FileId lastRestoreFileId;

	//	OS uid of the file writer
	private long osUid = -1;

	//	OS gid of the file writer
	private long osGid = -1;

	//	True indicates that the OS uids/gids should be used.
	private boolean useOsUids;

	//	Include backed up but deleted files (on source) in restore
	private boolean includeDeleted;

	//	do not restore until at or after this time
	private long resumeTime;

	//	has the restore been completed?
	private boolean completed;
	private Long completedTimeInMillis;

	// total number of files and bytes to restore
	private int numFilesToRestore;
	private long numBytesToRestore;

	//	Data key used to build the backup ciphers.
	private byte[] privateKey;

	private PushRestorePacket pushRestorePacket;

	// total number of files that have been restored
	private int numFilesRestored;
	private long numBytesRestored;

	private long sessionTimestamp;

	private RestoreType restoreType;

	/**
	 * Takes an explicit restoreId. The public constructors generate one through UniqueId instead.
	 */
	protected RestoreJob(
			long restoreId,
			int userId,
			long sourceId,
			long targetId) {
		this.userId = userId;
		this.restoreId = restoreId;
		this.sourceId = sourceId;
		this.targetId = targetId;
	}

	public RestoreJob(int userId, BackupId backupId) {
		this(userId, backupId.getSourceGuid(), backupId.getTargetGuid());
	}

	public RestoreJob(int userId, long sourceId, long targetId) {
		this(UniqueId.generateId(), userId, sourceId, targetId);
	}

	public int getUserId() {
		return userId;
	}

	public long getSourceId() {
		return sourceId;
	}

	public long getTargetId() {
		return targetId;
	}

	protected void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	public BackupId getBackupId() {
		return new BackupId(sourceId, targetId);
	}

	/**
	 * A job is unavailable once it is completed or while it is paused. Completion is checked
	 * first, so a job that is both reports "completed". When b is null, nothing is written. The
	 * "#" pattern prints ids without grouping separators.
	 */
	public boolean isAvailable(StringBuilder b) {
		boolean available = true;
		String reason = null;
		if (isCompleted()) {
			reason = "completed";
			available = false;
		} else if (isPaused()) {
			reason = "paused";
			available = false;
		}
		if (!available && b != null) {
			b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n",
					reason,
					getRestoreId(),
					getTargetId()));
		}
		return available;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isLocalRestore() {
		return localRestore;
	}

	public void setLocalRestore(boolean localRestore) {
		this.localRestore = localRestore;
	}

	/**
	 * The cached top-level paths and duplicate flag are not reset here. They reflect only the
	 * groups present when they were first computed.
	 */
	public void addRestoreGroup(PathSet pathSet, long timestamp) {
		synchronized (groups) {
			groups.add(new RestoreGroup(pathSet, timestamp));
		}
	}

	protected void addAllRestoreGroups(List<RestoreGroup> lGroups) {
		synchronized (groups) {
			groups.addAll(lGroups);
		}
	}

	/**
	 * Returns a snapshot so callers can iterate without holding the groups lock.
	 */
	protected List<RestoreGroup> getRestoreGroups() {
		synchronized (groups) {
			return new ArrayList<RestoreGroup>(groups);
		}
	}

	/**
	 * Built lazily from all groups and kept until the object is rebuilt, since the field is
	 * transient. The cached list itself is returned, not a copy.
	 */
	public Collection<Path> getAllTopLevelPaths() {
		synchronized (groups) {
			if (allTopLevelPaths == null) {
				allTopLevelPaths = new ArrayList<Path>();
				for (RestoreGroup group : groups) {
					allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
				}
			}
			return allTopLevelPaths;
		}
	}

	/**
	 * Duplicates are judged by name only. For example, /a/docs and /b/docs count as duplicates. No
	 * paths means no duplicates. The nested call takes the same lock again, which Java monitors
	 * allow.
	 */
	public boolean hasDuplicateTopLevelPaths() {
		synchronized (groups) {
			if (duplicateTopLevelNames == null) {
				Collection<Path> paths = getAllTopLevelPaths();
				Set<String> names = new HashSet<String>(paths.size());
				for (Path p : paths) {
					names.add(p.getName());
				}
				duplicateTopLevelNames = names.size() != paths.size();
			}
			return duplicateTopLevelNames;
		}
	}

	public String getRestorePath() {
		return restorePath;
	}

	public void setRestorePath(String restorePath) {
		this.restorePath = restorePath;
	}

	public boolean isOriginalLocation() {
		return restorePath == null;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isAllVersions() {
		return allVersions;
	}

	public void setAllVersions(boolean allVersions) {
		this.allVersions = allVersions;
	}

	public FileId getLastRestoreFileId() {
		return lastRestoreFileId;
	}

	public void setLastRestoreFileId(FileId lastRestoreFileId) {
		this.lastRestoreFileId = lastRestoreFileId;
	}

	public int getNumFilesToRestore() {
		return numFilesToRestore;
	}

	public void setNumFilesToRestore(int numFilesToRestore) {
		this.numFilesToRestore = numFilesToRestore;
	}

	public long getNumBytesToRestore() {
		return numBytesToRestore;
	}

	public int getNumFilesRestored() {
		return numFilesRestored;
	}

	public void setNumFilesRestored(int numFilesRestored) {
		this.numFilesRestored = numFilesRestored;
	}

	public long getNumBytesRestored() {
		return numBytesRestored;
	}

	public void setNumBytesRestored(long numBytesRestored) {
		this.numBytesRestored = numBytesRestored;
	}

	public void setNumBytesToRestore(long numBytesToRestore) {
		this.numBytesToRestore = numBytesToRestore;
	}

	public long getRestoreId() {
		return restoreId;
	}

	public long getOsUid() {
		return osUid;
	}

	public void setOsUid(long osUid) {
		this.osUid = osUid;
	}

	public long getOsGid() {
		return osGid;
	}

	public void setOsGid(long osGid) {
		this.osGid = osGid;
	}

	public boolean isUseOsUids() {
		return useOsUids;
	}

	public void setUseOsUids(boolean useOsUids) {
		this.useOsUids = useOsUids;
	}

	public boolean isIncludeDeleted() {
		return includeDeleted;
	}

	public void setIncludeDeleted(boolean includeDeleted) {
		this.includeDeleted = includeDeleted;
	}

	public long getResumeTime() {
		return resumeTime;
	}

	public void setResumeTime(long resumeTime) {
		this.resumeTime = resumeTime;
	}

	/**
	 * Pauses the job for one hour from now. isAvailable then skips it until the delay passes.
	 */
	public void setErrorDelay() {
		setResumeTime(System.currentTimeMillis() + ERROR_DELAY);
	}

	public boolean isPaused() {
		return (getRemainingResumeInMillis() > 0);
	}

	/**
	 * Never negative. For example, a resumeTime 5000 ms in the future gives 5000, and any past
	 * resumeTime gives 0.
	 */
	public long getRemainingResumeInMillis() {
		long remaining = resumeTime - Time.getNowInMillis();
		if (remaining <= 0) {
			remaining = 0;
		}
		return remaining;
	}

	public boolean isCompleted() {
		return completed;
	}

	public Long getCompletedTimeInMillis() {
		return completedTimeInMillis;
	}

	/**
	 * The problem counts are only stored when completed is true. Clearing completion drops the
	 * completion time but keeps the earlier counts.
	 */
	public void setCompleted(boolean completed, int problems, int failedChecksum) {
		this.completed = completed;
		if (completed) {
			this.completedTimeInMillis = Time.getNowInMillis();
			problemCount = problems;
			failedChecksumCount = failedChecksum;
		} else {
			this.completedTimeInMillis = null;
		}
	}

	public int getProblemCount() {
		return problemCount;
	}

	public int getFailedChecksumCount() {
		return failedChecksumCount;
	}

	@Deprecated
	private String dataPassword;

	@Deprecated
	public String getDataPassword() {
		return dataPassword;
	}

	@Deprecated
	public void setDataPassword(String dataPassword) {
		this.dataPassword = dataPassword;
	}

	public long getSessionTimestamp() {
		return sessionTimestamp;
	}

	public void setSessionTimestamp(long sessionTimestamp) {
		this.sessionTimestamp = sessionTimestamp;
	}

	public PushRestorePacket getPushRestorePacket() {
		return pushRestorePacket;
	}

	public void setPushRestorePacket(PushRestorePacket pushRestorePacket) {
		this.pushRestorePacket = pushRestorePacket;
	}

	public boolean hasDataKey() {
		return privateKey != null;
	}

	/**
	 * Keeps only the raw key bytes. Ciphers already built by getBackupCiphers are kept and not
	 * rebuilt from the new key.
	 */
	public void setDataKey(DataKey dataKey) {
		privateKey = dataKey.array();
	}

	private transient BackupCiphers ciphers;

	/**
	 * Built lazily and transient, so they are rebuilt from privateKey after deserialization.
	 * privateKey stays null until setDataKey is called; hasDataKey reports this.
	 */
	public BackupCiphers getBackupCiphers() {
		if (ciphers == null) {
			ciphers = new BackupCiphers(new DataKey(privateKey));
		}
		return ciphers;
	}

	public RestoreType getRestoreType() {
		return restoreType;
	}

	public void setRestoreType(RestoreType type) {
		this.restoreType = type;
	}

	public long getAcceptingGuid() {
		return acceptingGuid;
	}

	public void setAcceptingGuid(long acceptingGuid) {
		this.acceptingGuid = acceptingGuid;
	}

	public long getNodeGuid() {
		return nodeGuid;
	}

	public void setNodeGuid(long nodeGuid) {
		this.nodeGuid = nodeGuid;
	}

	/**
	 * Compares explicitly rather than subtracting, because the difference of two longs can
	 * overflow and flip the sign.
	 */
	@Override
	public int compareTo(RestoreJob o) {
		long thisVal = this.restoreId;
		long anotherVal = o.restoreId;
		return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
	}

	/**
	 * Returns a hash code value for the object, based on the restore id.
	 *
	 * @return a hash code value for this object.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public int hashCode() {
		// Same formula as Long.hashCode, so a job and a Long holding its restoreId hash alike,
		// matching equals.
		return (int) (restoreId ^ (restoreId >>> 32));
	}

	/**
	 * Copies settings and progress but not the identity fields, the data key or dataPassword.
	 * Through setCompleted, a completed source gets a fresh completion time rather than its own.
	 * Groups are appended to any already present.
	 */
	protected void copy(RestoreJob job) {
		setRestorePath(job.getRestorePath());
		setOverwrite(job.isOverwrite());
		setValidate(job.isValidate());
		setAllVersions(job.isAllVersions());
		setLastRestoreFileId(job.getLastRestoreFileId());
		setIncludeDeleted(job.isIncludeDeleted());
		setOsUid(job.getOsUid());
		setOsGid(job.getOsGid());
		setUseOsUids(job.isUseOsUids());
		setCompleted(job.isCompleted(), job.getProblemCount(), job.getFailedChecksumCount());
		setResumeTime(job.getResumeTime());
		setCanceled(job.isCanceled());
		setLocalRestore(job.isLocalRestore());
		setNumFilesToRestore(job.getNumFilesToRestore());
		setNumBytesToRestore(job.getNumBytesToRestore());
		setNumFilesRestored(job.getNumFilesRestored());
		setNumBytesRestored(job.getNumBytesRestored());
		setSessionTimestamp(job.getSessionTimestamp());
		setPushRestorePacket(job.getPushRestorePacket());
		setAcceptingGuid(job.getAcceptingGuid());
		setRestoreType(job.getRestoreType());
		setNodeGuid(job.getNodeGuid());

		copyRestoreGroups(job);
	}

	/**
	 * Takes a snapshot under the other job's lock and appends it, so existing groups stay.
	 */
	protected void copyRestoreGroups(RestoreJob job) {
		addAllRestoreGroups(job.getRestoreGroups());
	}

	/**
	 * Equal to another job or a Long with the same restore id.
	 */
	@Override
	public boolean equals(Object obj) {
		// Also equal to a Long carrying the same restore id, so a job can be found in collections
		// by its id.
		boolean result = true;
		if (obj instanceof RestoreJob) {
			RestoreJob other = (RestoreJob) obj;
			if (restoreId != other.restoreId) {
				result = false;
			}
		} else if (obj instanceof Long) {
			if (restoreId != (Long) obj) {
				result = false;
			}
		} else {
			result = false;
		}
		return (result);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
		toString(b);
		b.append(", groups=").append(groups);
		b.append("]");
		return b.toString();
	}

	/**
	 * Field initializers do not run during deserialization. Setting -1 first keeps that default
	 * when the stream has no osGid value, instead of 0.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		osGid = -1;
		in.defaultReadObject();
	}

	protected void toString(StringBuilder b) {
		b.append(restoreId);
		b.append(", " + sourceId + ":" + targetId);
		b.append(", userId=").append(userId);
		b.append(", acceptingGuid=").append(acceptingGuid);
		b.append(", restorePath=").append(restorePath);
		b.append(", problemCount=").append(problemCount);
		b.append(", failedChecksumCount=").append(failedChecksumCount);
		b.append(", overwrite=").append(overwrite);
		b.append(", validate=").append(validate);
		b.append(", allVersions=").append(allVersions);
		b.append(", lastRestoreFileId=").append(lastRestoreFileId);
		b.append(", osUid=").append(osUid);
		b.append(", osGid = ").append(osGid);
		b.append(", useOsUids = ").append(useOsUids);
		b.append(", includeDeleted=").append(includeDeleted);
		b.append(", resumeTime=").append(resumeTime);
		b.append(", completed=").append(completed);
		b.append(", canceled=").append(canceled);
		b.append(", localRestore=").append(localRestore);
		// Shows only whether a password is set, never its value.
		b.append(", dataPassword=").append(LangUtils.hasValue(dataPassword));
		b.append(", numFilesToRestore=").append(numFilesToRestore);
		b.append(", numBytesToRestore=").append(numBytesToRestore);
		b.append(", numFilesRestored=").append(numFilesRestored);
		b.append(", numBytesRestored=").append(numBytesRestored);
		b.append(", sessionTimestamp=").append(sessionTimestamp);
		if (pushRestorePacket != null) {
			b.append(", pushRestorePacket=").append(pushRestorePacket);
		}
	}

	/**
	 * A non-static inner class, so serializing a group also serializes its enclosing RestoreJob.
	 */
	public class RestoreGroup implements Serializable {
		static final long serialVersionUID = 3026851673905437012L;

		private final PathSet pathSet;
		private final long timestamp;

		public RestoreGroup(PathSet pathSet, long timestamp) {
			this.pathSet = pathSet;
			this.timestamp = timestamp;
		}

		public PathSet getPathSet() {
			return pathSet;
		}

		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("RestoreGroup[");

			buffer.append("pathSet = ").append(this.pathSet);
			buffer.append(", timestamp = ").append(this.timestamp);
			buffer.append("]");
			return buffer.toString();
		}
	}
}
