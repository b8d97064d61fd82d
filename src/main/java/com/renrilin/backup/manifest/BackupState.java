/*
 * Keeps a backup's settings and progress counters in one fixed-layout binary file and reloads them
 * from it. The constructor reads the file, or writes defaults when the file is missing, empty or
 * unreadable. Setters change memory only; the file is rewritten by save, which runs from clear,
 * reset and loading. Fields are written by toBytes and read by loadBackupState in the same order,
 * and the loader stops quietly at any field a shorter file lacks. Both paths check that the
 * manifest version lies between the minimum and current constants.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.IOUtil;
import com.renrilin.io.WriteLogger;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

@Deprecated
public class BackupState {

	private static final Logger log = Logger.getLogger(BackupState.class.getName());

	/**
	 * Used by init when no stored value exists; loading a file overwrites it.
	 */
	private static final int DEFAULT_NUM_VERSIONS = 5;
	/**
	 * -1 marks that no reduction capacity is set; clearReductionCapacity restores it.
	 */
	private static final long NO_REDUCTION_CAPACITY = -1;
	private static final long DEFAULT_CAPACITY = -1;
	private static final long DEFAULT_KEEP_DELETED_DURATION = -1;
	/**
	 * Versions from this value up to MANIFEST_VERSION pass validateManifestVersion; any other
	 * value makes load and save throw.
	 */
	private static final int  MINIMUM_MANIFEST_VERSION = 4;
	private static final int  MANIFEST_VERSION = 6;

	/**
	 * Reused by every save, so toBytes must only run under save's lock. Without the file id the
	 * fields below total 142 bytes, which leaves 16 of the 158 for the id, the same 16 bytes the
	 * loader requires before it reads one.
	 */
	private ByteBuffer writeBuf = ByteBuffer.allocate(158);

	private File path;
	private int numVersions;
	private long allottedCapacity;
	private long reductionCapacity;
	private long lastBackupTimestamp;
	private long backupPathsLastModified;
	private int manifestVersion;
	private long lastVerificationTimestamp;
	private long keepDeletedDuration;
	private FileId lastVerifiedFileId;
	private long lastCompletedCheckTimestamp;
	private int numSavedFiles;
	private long sourceSize;
	@Deprecated
	private boolean replaceManifest;
	private long lastSavedTs;
	private int numFilesScanned;
	private long numBytesScanned;
	private int numRemainingFiles;
	private long numRemainingBytes;
	private long nextBackupTimestamp;
	private long remoteManifestSize;
	private boolean verifiedLastVersionSourceLength;
	private int numVerifiedFilesRemoved;
	private int numVerifiedBadBlocks;
	private long numVerifiedBadBytes;

	/**
	 * Loads the file or creates it with defaults, so a usable file exists once construction
	 * returns. A stored version outside the allowed range makes this throw DebugRuntimeException.
	 */
	public BackupState(String path) throws IOException {
		this.path = new File(path);
		loadBackupState();
		log.info("BackupState CONSTRUCTED. " + this);
	}

	/**
	 * init does not touch numSavedFiles, sourceSize or the scan counters, so clear runs afterwards
	 * to zero those counters and write the result. lastVerificationTimestamp becomes the current
	 * time.
	 */
	public BackupState reset() throws IOException {
		log.info("BEFORE: Resetting BackupState: " + this);
		init();
		clear();
		log.info("AFTER: Resetting BackupState: " + this);

		return this;
	}

	/**
	 * Resets progress counters to 0 and timestamps to -1 but keeps the configured limits, then
	 * persists immediately.
	 */
	public BackupState clear() throws IOException {
		setLastBackupTimestamp(-1);
		setNumFilesScanned(0);
		setNumBytesScanned(0);
		setNumRemainingFiles(0);
		setNumRemainingBytes(0);
		setNextBackupTimestamp(-1);
		setLastCompletedCheckTimestamp(-1);

		setVerifiedLastVersionSourceLength(false);
		setNumVerifiedFilesRemoved(0);
		setNumVerifiedBadBlocks(0);
		setNumVerifiedBadBytes(0);

		save();
		return this;
	}

	/**
	 * Serializes fields in the exact order loadBackupState reads them, so a new field must be
	 * appended at the end here and also read last, behind its own length guard, in the loader.
	 */
	private ByteBuffer toBytes() {
  		writeBuf.clear();
  		writeBuf.putInt(numVersions);
  		writeBuf.putLong(allottedCapacity);
  		writeBuf.putLong(reductionCapacity);
  		writeBuf.putLong(lastBackupTimestamp);
  		writeBuf.putLong(backupPathsLastModified);
  		// Keeps eight bytes in the layout so later offsets stay the same; the loader skips them.
  		writeBuf.putLong(0L /* Not used */);
  		writeBuf.putInt(manifestVersion);
  		writeBuf.putInt(numSavedFiles);
  		writeBuf.putLong(sourceSize);
  		writeBuf.put(com.renrilin.io.Byte.fromBoolean(replaceManifest)) ;
  		writeBuf.putLong(lastVerificationTimestamp);
  		writeBuf.putLong(keepDeletedDuration);
		writeBuf.putInt(numFilesScanned);
  		writeBuf.putLong(numBytesScanned);
  		writeBuf.putInt(numRemainingFiles);
  		writeBuf.putLong(numRemainingBytes);
  		writeBuf.putLong(remoteManifestSize);
  		writeBuf.put(MD5Value.toNullBytes(lastVerifiedFileId));
  		writeBuf.putLong(nextBackupTimestamp);
  		writeBuf.put(com.renrilin.io.Byte.fromBoolean(verifiedLastVersionSourceLength));
  		writeBuf.putLong(lastCompletedCheckTimestamp);
  		writeBuf.putInt(numVerifiedFilesRemoved);
  		writeBuf.putInt(numVerifiedBadBlocks);
  		writeBuf.putLong(numVerifiedBadBytes);
  		// After flip the position is 0 and the limit equals the bytes written, which writeBytes
  		// relies on when it writes remaining() bytes from the start of the array.
  		writeBuf.flip();
  		return writeBuf;
	}

	/**
	 * Defaults for a new or unreadable file. manifestVersion is set to the current version, so a
	 * fresh state always passes validation and isMigrationNeeded returns false.
	 */
	private void init() {
		setNumVersions(DEFAULT_NUM_VERSIONS);
		setAllottedCapacity(DEFAULT_CAPACITY);
		setReductionCapacity(NO_REDUCTION_CAPACITY);
		// Both timestamps start at -1, which tod prints as the raw number rather than a date.
		setLastBackupTimestamp(DEFAULT_CAPACITY);
		setBackupPathsLastModified(DEFAULT_CAPACITY);
		setManifestVersion(MANIFEST_VERSION);
		setLastVerificationTimestamp(System.currentTimeMillis());
		setKeepDeletedDuration(DEFAULT_KEEP_DELETED_DURATION);
		setLastVerifiedFileId(null);
		setNextBackupTimestamp(-1);
		setLastCompletedCheckTimestamp(-1);
		setNumVerifiedFilesRemoved(0);
		setNumVerifiedBadBlocks(0);
		setNumVerifiedBadBytes(0);
	}

	public int getNumVersions() {
		return numVersions;
	}

	public BackupState setNumVersions(int numVersions) {
		this.numVersions = numVersions;
		return this;
	}

	public long getAllottedCapacity() {
		return allottedCapacity;
	}

	public BackupState setAllottedCapacity(long allottedCapacity) {
		this.allottedCapacity = allottedCapacity;
		return this;
	}

	public long getReductionCapacity() {
		return reductionCapacity;
	}

	public BackupState setReductionCapacity(long reductionCapacity) {
		this.reductionCapacity = reductionCapacity;
		return this;
	}

	public BackupState clearReductionCapacity() {
		return setReductionCapacity(NO_REDUCTION_CAPACITY);
	}

	public long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	public BackupState setLastBackupTimestamp(long lastBackupTimestamp) {
		this.lastBackupTimestamp = lastBackupTimestamp;
		return this;
	}

	public BackupState setBackupPathsLastModified(long lastModified) {
		this.backupPathsLastModified = lastModified;
		return this;
	}

	public long getBackupPathsLastModified() {
		return backupPathsLastModified;
	}

	/**
	 * True for any loaded version other than the current one; since validation accepts 4 through
	 * 6, a version 4 or 5 file loads but reports that migration is needed.
	 */
	public boolean isMigrationNeeded() {
		return getManifestVersion() != MANIFEST_VERSION;
	}

	/**
	 * Internal manifest version. This value is used for internal manifest migration.
	 */
	public int getManifestVersion() {
		return manifestVersion;
	}

	public BackupState setManifestVersion(int manifestVersion) {
		this.manifestVersion = manifestVersion;
		return this;
	}

	public long getLastVerificationTimestamp() {
		return lastVerificationTimestamp;
	}


	public BackupState setLastVerificationTimestamp(long lastVerificationTimestamp) {
		this.lastVerificationTimestamp = lastVerificationTimestamp;
		return this;
	}

	public long getKeepDeletedDuration() {
		return keepDeletedDuration;
	}

	public BackupState setKeepDeletedDuration(long keepDeletedDuration) {
		this.keepDeletedDuration = keepDeletedDuration;
		return this;
	}

	public int getNumFilesScanned() {
		return numFilesScanned;
	}

	public BackupState setNumFilesScanned(int numFilesScanned) {
		this.numFilesScanned = numFilesScanned;
		return this;
	}

	public long getNumBytesScanned() {
		return numBytesScanned;
	}

	public BackupState setNumBytesScanned(long numBytesScanned) {
		this.numBytesScanned = numBytesScanned;
		return this;
	}

	public int getNumRemainingFiles() {
		return numRemainingFiles;
	}

	public BackupState setNumRemainingFiles(int numRemainingFiles) {
		this.numRemainingFiles = numRemainingFiles;
		return this;
	}

	public long getNumRemainingBytes() {
		return numRemainingBytes;
	}

	public BackupState setNumRemainingBytes(long numRemainingBytes) {
		this.numRemainingBytes = numRemainingBytes;
		return this;
	}

	public long getRemoteManifestSize() {
		return remoteManifestSize;
	}

	public BackupState setRemoteManifestSize(long remoteManifestSize) {
		this.remoteManifestSize = remoteManifestSize;
		return this;
	}

	public FileId getLastVerifiedFileId() {
		return lastVerifiedFileId;
	}

	public BackupState setLastVerifiedFileId(FileId lastVerifiedFileId) {
		this.lastVerifiedFileId = lastVerifiedFileId;
		return this;
	}

	public long getNextBackupTimestamp() {
		return nextBackupTimestamp;
	}

	public BackupState setNextBackupTimestamp(long nextBackupTimestamp) {
		this.nextBackupTimestamp = nextBackupTimestamp;
		return this;
	}

	public boolean isVerifiedLastVersionSourceLength() {
		return verifiedLastVersionSourceLength;
	}

	public BackupState setVerifiedLastVersionSourceLength(boolean verifiedLastVersionSourceLength) {
		this.verifiedLastVersionSourceLength = verifiedLastVersionSourceLength;
		return this;
	}

	public long getLastCompletedCheckTimestamp() {
		return lastCompletedCheckTimestamp;
	}

	public BackupState setLastCompletedCheckTimestamp(long lastCompletedCheckTimestamp) {
		this.lastCompletedCheckTimestamp = lastCompletedCheckTimestamp;
		return this;
	}

	public int getNumVerifiedFilesRemoved() {
		return numVerifiedFilesRemoved;
	}

	public BackupState setNumVerifiedFilesRemoved(int numFilesRemoved) {
		this.numVerifiedFilesRemoved = numFilesRemoved;
		return this;
	}

	public int getNumVerifiedBadBlocks() {
		return numVerifiedBadBlocks;
	}

	public BackupState setNumVerifiedBadBlocks(int numRemainingBadBlocks) {
		this.numVerifiedBadBlocks = numRemainingBadBlocks;
		return this;
	}

	public long getNumVerifiedBadBytes() {
		return numVerifiedBadBytes;
	}

	public BackupState setNumVerifiedBadBytes(long numRemainingBadBytes) {
		this.numVerifiedBadBytes = numRemainingBadBytes;
		return this;
	}

	/**
	 * Synchronized so that concurrent saves do not interleave writes into the shared writeBuf.
	 * Validation runs first, so an out-of-range version throws before the file is touched.
	 */
	private synchronized void save() throws IOException {
		validateManifestVersion();
		writeBytes(path, toBytes());
		lastSavedTs = System.currentTimeMillis();
		if (log.isTraceEnabled()) {
			WriteLogger.log("BackupState: " + path);
		}
	}

	/**
	 * Reads fields in toBytes order. The first 48 bytes, through manifestVersion, are read without
	 * length checks, and every later field is read only if enough bytes remain.
	 */
	private synchronized void loadBackupState() throws IOException {
		if (!path.exists()) {
			init();
			save();
		} else {
			// A zero-length file is treated like a missing one and gets defaults.
			byte[] bytes = readBytes(path);
			if (bytes == null || bytes.length == 0) {
				init();
				save();
			} else {
				try {
					ByteBuffer buf = ByteBuffer.wrap(bytes);
					numVersions = buf.getInt();
					allottedCapacity = buf.getLong();
					reductionCapacity = buf.getLong();
					lastBackupTimestamp = buf.getLong();
					backupPathsLastModified = buf.getLong();
					buf.getLong(); // unused field
					manifestVersion = buf.getInt();

					// Older files end early; the fields after that point are left as they are.
					if (buf.remaining() < 4) return;
					numSavedFiles = buf.getInt();
					if (buf.remaining() < 8) return;
					sourceSize = buf.getLong();
					if (buf.remaining() < 1) return;
					replaceManifest = com.renrilin.io.Byte.toBoolean( buf.get());
					if (buf.remaining() < 8) return;
					lastVerificationTimestamp = buf.getLong();
					if (buf.remaining() < 8) return;
					keepDeletedDuration = buf.getLong();
					if (buf.remaining() < 4) return;
					numFilesScanned = buf.getInt();
					if (buf.remaining() < 8) return;
					numBytesScanned = buf.getLong();
					if (buf.remaining() < 4) return;
					numRemainingFiles = buf.getInt();
					if (buf.remaining() < 8) return;
					numRemainingBytes = buf.getLong();
					if (buf.remaining() < 8) return;
					remoteManifestSize = buf.getLong();
					// The id takes 16 bytes. If getMD5Bytes returns null, lastVerifiedFileId keeps
					// its current value.
					if (buf.remaining() < 16) return;
					byte[] fileIdBytes = MD5Value.getMD5Bytes(buf, true);
					if (fileIdBytes != null) {
						lastVerifiedFileId = new FileId(fileIdBytes);
					}
					if (buf.remaining() < 8) return;
					nextBackupTimestamp = buf.getLong();
					if (buf.remaining() < 1) return;
					verifiedLastVersionSourceLength = com.renrilin.io.Byte.toBoolean( buf.get());
					if (buf.remaining() < 8) return;
					lastCompletedCheckTimestamp = buf.getLong();
					if (buf.remaining() < 4) return;
					numVerifiedFilesRemoved = buf.getInt();
					if (buf.remaining() < 4) return;
					numVerifiedBadBlocks = buf.getInt();
					if (buf.remaining() < 8) return;
					numVerifiedBadBytes = buf.getLong();
				} catch (Exception e) {
					DebugException d = new DebugException("Exception loading backup state " + e + ", re-saving " + path, e);
					log.warn(d.getMessage(), d);
					init();
					save();
				}
			}
		}
		// Reached after a full read of the file or after defaults were written, and throws if the
		// stored version is outside 4 through 6.
		validateManifestVersion();
	}

	private final void validateManifestVersion() {
		// With the constants 4 and 6, the values 4, 5 and 6 pass and anything else throws; the
		// message includes toString output.
		if (manifestVersion < MINIMUM_MANIFEST_VERSION || manifestVersion > MANIFEST_VERSION) {
			throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + manifestVersion + ", " + this);
		}
	}

	/**
	 * FileOutputStream truncates the file, so a shorter buffer leaves no stale bytes from an
	 * earlier, longer write.
	 */
	private void writeBytes(File path, ByteBuffer bytesToWrite) throws FileNotFoundException, IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(bytesToWrite.array(), 0, bytesToWrite.remaining());
		} finally {
			out.close();
		}
	}

	private byte[] readBytes(File path) throws FileNotFoundException, IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			// The array is sized from the file length at this moment, cast to int.
			byte[] bytes = new byte[(int)path.length()];
			in.read(bytes);
			return bytes;
		} finally {
			IOUtil.close(in);
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("BackupState[");
		buffer.append("path = ").append(path);
		buffer.append(", numVersions = ").append(numVersions);
		buffer.append(", allottedCapacity = ").append(allottedCapacity);
		buffer.append(", reductionCapacity = ").append(reductionCapacity);
		buffer.append(", lastBackupTimestamp = ").append(tod(lastBackupTimestamp));
		buffer.append(", backupPathsLastModified = ").append(tod(backupPathsLastModified));
		buffer.append(", manifestVersion = ").append(manifestVersion);
		buffer.append(", numSavedFiles = ").append(numSavedFiles);
		buffer.append(", sourceSize = ").append(sourceSize);
		buffer.append(", lastVerificationTimestamp = ").append(tod(lastVerificationTimestamp));
		buffer.append(", keepDeletedDuration = ").append(keepDeletedDuration);
		buffer.append(", numFilesScanned = ").append(numFilesScanned);
		buffer.append(", numBytesScanned = ").append(numBytesScanned);
		buffer.append(", numRemainingFiles = ").append(numRemainingFiles);
		buffer.append(", numRemainingBytes = ").append(numRemainingBytes);
		buffer.append(", remoteManifestSize = ").append(remoteManifestSize);
		buffer.append(", lastVerifiedFileId = ").append(lastVerifiedFileId);
		buffer.append(", nextBackupTimestamp = ").append(tod(nextBackupTimestamp));
		buffer.append(", verifiedLastVersionSourceLength = ").append(verifiedLastVersionSourceLength);
		buffer.append(", lastCompletedCheckTimestamp = ").append(tod(lastCompletedCheckTimestamp));
		buffer.append(", numVerifiedFilesRemoved = ").append(numVerifiedFilesRemoved);
		buffer.append(", numVerifiedBadBlocks = ").append(numVerifiedBadBlocks);
		buffer.append(", numVerifiedBadBytes = ").append(numVerifiedBadBytes);
		buffer.append(", lastSavedTs = ").append(tod(lastSavedTs));
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Positive values are shown as dates; zero and sentinels such as -1 are printed as plain
	 * numbers, so an unset timestamp reads as -1.
	 */
	private static String tod(final long tz) {
		return "" + ((tz > 0) ? new Date(tz) : tz);
	}

}
