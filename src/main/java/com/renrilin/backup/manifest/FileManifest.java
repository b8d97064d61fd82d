/*
 * Keeps a manifest of backup files as contiguous records in one data file, each record an 88-byte
 * fixed portion followed by an encrypted path, while each record's history lives as a byte blob in
 * a second data file that the record points to by position and length. Two B+tree indexes avoid
 * scans: one maps a file id to its record position, the other holds parent-id-plus-child-id keys
 * for listing children; a small stats file keeps the entry and saved-file counts. A new id gets a
 * record appended at the end of data, and a known id is rewritten in place when its path length is
 * unchanged; removal only clears the record's history pointer, and compaction copies the live
 * records into fresh files. The indexes are treated as rebuildable: whenever they look wrong they
 * are cleared, and the reindex flag makes the next lookup rebuild them by walking every record
 * from position zero. Repair walks the same records and overwrites unreadable stretches with
 * removed records that span the gap exactly.
 */
package com.renrilin.backup.manifest;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The File Manifest stores manifest entries for backup files. A manifest entry contains a {@link SecureFileVersion}
 * and a {@link FileHistoryPointer} to the history of the file, which is kept in a separate history data file.
 */
public class FileManifest extends DataFile {
	private static final Logger log = Logger.getLogger(FileManifest.class.getName());

	/**
	 * Suffixes appended straight onto the manifest file name, with no dot, to name the id index,
	 * the stats file and the parent/child index.
	 */
	public static final String INDEX_EXT = "x";
	public static final String STATS_EXT = "s";
	public static final String PARENT_CHILD_EXT = "p"; // parent/child index, bplus tree

	/**
	 * Byte layout of the fixed portion: file id 0–15, parent id 16–31, type 32, version 33–73,
	 * history position 74–81, history length 82–85, path length 86–87. The encrypted path starts
	 * at 88, so a record spans 88 bytes plus its path length and the next record begins right
	 * after it.
	 */
	public static final int FH_DATA_POS_POS = 74;
	public static final int PATH_POS = 88;
	public static final int PATH_LEN_POS = 86;
	public static final int FIXED_PORTION_SIZE = 88;

	private static final String CSV_EXT = ".csv";

	private static final int FILE_ID_SIZE = 16;
	private static final int PARENT_FILE_ID_SIZE = 16;
	private static final int TYPE_SIZE = 1;
	private static final int VERSION_SIZE = 41;

	private static final int FILE_ID_POS = 0;
	private static final int PARENT_FILE_ID_POS = 16;
	private static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;
	private static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE;

	private static final int FH_DATA_POS_SIZE = 8;
	private static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE;
	private static final int FH_DATA_LEN_SIZE = 4;
	private static final int PATH_LEN_SIZE = 2;

	/**
	 * Written over the file id of an earlier duplicate record while the indexes are rebuilt;
	 * buildIndexes never indexes a record that carries this id.
	 */
	private static final FileId REMOVED_FILE_ID = new FileId(MD5Value.NULL);
	/**
	 * Sixteen Byte.MIN_VALUE bytes, used as the child half of the marker key stored once per
	 * parent in the parent/child index, and as the default starting key when children are listed.
	 */
	private static final FileId FIRST_FILE_ID = new FileId(new byte[] { Byte.MIN_VALUE, Byte.MIN_VALUE,
		Byte.MIN_VALUE, Byte.MIN_VALUE,
		Byte.MIN_VALUE, Byte.MIN_VALUE,
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE,
		Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE, Byte.MIN_VALUE
	});

	/**
	 * Suffixes for the copy built during compaction and for the originals moved aside while that
	 * copy is renamed into place.
	 */
	private static final String TMP_COMPACT_EXT = ".compacttmp";
	private static final String SAVE_COMPACT_EXT = ".compactsave";

	/**
	 * A parent/child key is the parent id followed by the child id, 32 bytes in all.
	 */
	private static final int PARENT_CHILD_INDEX_KEY_LEN = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;
	private static final int NO_FILE_HISTORY_POS = -1; // must be a INVALID fhPosition

	/**
	 * Time of the last commit granted by shouldCommit; it starts at zero, so the first indexed
	 * write commits.
	 */
	private long lastCommitTs;
	private final FMFStatsFile statsFile;
	private final DataFile historyDataFile;
	private final BplusTreeIndexFile fileIdIndex;
	private final BplusTreeIndexFile parentChildIndex; // For finding all children of a parent
	/**
	 * Optional listener told about clearing, corruption and automatic entry removal; every call
	 * site checks it for null.
	 */
	private IFileManifestHandler handler;
	/**
	 * While set, getPosition reports every id as absent and writes skip index updates, so every
	 * save appends a new record.
	 */
	private boolean indexesDisabled;
	/**
	 * Set whenever the indexes are cleared, or found empty for a non-empty file. buildIndexes
	 * rebuilds only while it is set, and commit does nothing while it is set.
	 */
	private boolean reindex;
	/**
	 * Shared digest for entry checksums, used only inside synchronized writes.
	 */
	private final MD5 entryMd5 = new MD5();
	/**
	 * Shared read buffer for one fixed portion. Each getFixedByteBufferAtPosition call overwrites
	 * it, so a caller reads what it needs before the next call.
	 */
	private final ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);

	/**
	 * Reused buffer for writing entries; grows when an entry does not fit.
	 */
	private FMFEntryBuffer entryWriteBuf = new FMFEntryBuffer();

	/**
	 * Only builds the companion objects; nothing is read until open().
	 */
	public FileManifest(String fmfFileName, String historyFileName) {
		super(fmfFileName);
		statsFile = new FMFStatsFile(fmfFileName + STATS_EXT);
		historyDataFile = new DataFile(historyFileName);
		fileIdIndex = new BplusTreeIndexFile(fmfFileName + INDEX_EXT, FILE_ID_SIZE);
		parentChildIndex = new BplusTreeIndexFile(fmfFileName + PARENT_CHILD_EXT, PARENT_CHILD_INDEX_KEY_LEN);
	}

	public void setModifiedHandler(IFileManifestHandler handler) {
		this.handler = handler;
	}

	// ---------------------------------------------------------------------------------------------
	// - File setup / teardown
	// ---------------------------------------------------------------------------------------------

	@Override
	public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException {
		// The index checks call length(), which includes the history file, so that file is opened
		// before them, and initStats needs the counts the stats file loads when it opens. A second
		// call on an open manifest does nothing.
		if (!isOpen()) {
			super.open();
			statsFile.open();
			historyDataFile.open();
			openFileIdIndex();
			openParentChildIndex();
			initStats(false);
		}
		return this;
	}

	final synchronized void initStats(boolean clear) throws IOException {
		// With clear set, the stored counts are zeroed first. Counts are rescanned only when data
		// exists and either stored count is zero or less, so an empty manifest keeps its zeros
		// without a scan.
		if (clear) {
			statsFile.setStats(0, 0);
		}
		if (getDataSize() > 0) {
			FMFStats fmfStats = statsFile.getStats();
			if (fmfStats.numSavedFiles <= 0 || fmfStats.numEntries <= 0) {
				calcStats();
			}
		}
	}

	private final void openFileIdIndex() throws IOException {
		// An index that cannot be opened is cleared, which also sets reindex.
		try {
			fileIdIndex.open();
		} catch (Exception e) {
			log.warn("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}

		// Keys with no data mean the index is stale, and it is cleared. Data with no keys only
		// sets reindex, so the rebuild happens lazily at the next lookup.
		if (length() == 0 && fileIdIndex.firstKey() != null) {
			log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > 0 && fileIdIndex.firstKey() == null) {
			log.trace("File has length but no FMF.FileId first key, re-build indexes! " + this);
			reindex = true;
		}
	}

	private final void openParentChildIndex() throws IOException {
		try {
			parentChildIndex.open();
			ByteArray firstKey = parentChildIndex.firstKey();
			// A first key of any length other than 32 bytes means the file does not hold
			// parent/child keys, so it is handled like an open failure.
			if (firstKey != null && firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
				throw new Exception("Corrupt parent/child map!");
			}
		} catch (Exception e) {
			log.warn("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}

		// Same emptiness checks as for the id index, applied to the parent/child keys.
		if (length() == 0 && parentChildIndex.firstKey() != null) {
			log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > 0 && parentChildIndex.firstKey() == null) {
			log.trace("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
			reindex = true;
		}
	}

	@Override
	protected final void cleanup() {
		// Closes the history, index and stats files after the manifest data file itself.
		super.cleanup();
		historyDataFile.close();
		fileIdIndex.close();
		parentChildIndex.close();
		statsFile.close();
	}

	@Override
	public synchronized void truncate(long length) throws IOException {
		// Dropping records invalidates both indexes. The counts are zeroed and, if data remains,
		// recounted by a scan.
		super.truncate(length);
		clearIndexes();
		initStats(true);
	}

	@Override
	public final synchronized void clear() throws IOException {
		super.clear();
		historyDataFile.clear();
		if (handler != null) {
			handler.fileManifestCleared();
		}
	}

	private void corrupted() {
		if (handler != null) {
			handler.fileManifestCorrupted();
		}
	}

	@Override
	public final boolean delete() {
		// Every delete is run before the results are combined, so a failure on one file does not
		// stop the others; the result is true only when all four succeed.
		boolean fileDeleted = super.delete();
		boolean historyDeleted = historyDataFile.delete();
		boolean indexesDeleted = deleteIndexes();
		boolean statsDeleted = statsFile.delete();
		return fileDeleted && historyDeleted && indexesDeleted && statsDeleted;
	}

	@Override
	public long length() {
		// Includes the history file, so the open-time checks treat the manifest as empty only when
		// both data files are empty.
		return super.length() + historyDataFile.length();
	}

	public final void commit() {
		// While a rebuild is pending the index contents are partial, so nothing is committed. A
		// failing commit of one index is logged and does not stop the commit of the other.
		if (reindex) {
			log.info("FMF reindexing, skip commit. " + this);
		} else {
			synchronized (this) {
				try {
					fileIdIndex.commit();
				} catch (IOException e) {
					FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing FileIdIndex " + e + ", " + this, e);
					log.warn(d.getMessage(), d);
				}
				try {
					parentChildIndex.commit();
				} catch (IOException e) {
					FileManifestRuntimeException d = new FileManifestRuntimeException("Exception committing ParentChildIndex " + e + ", " + this, e);
					log.warn(d.getMessage(), d);
				}
			}
		}
	}

	public final synchronized void clearIndexes() throws IOException {
		// The flag is set first, so a failure in either clear still leaves a rebuild pending.
		reindex = true;
		fileIdIndex.clear();
		parentChildIndex.clear();
	}

	private final boolean deleteIndexes() {
		// Non-short-circuit & so the second index is deleted even when the first delete fails.
		return fileIdIndex.delete() & parentChildIndex.delete();
	}

	public final synchronized void disableIndexes() throws IOException {
		// Clearing here means a later enableIndexes starts from empty indexes with reindex set,
		// and the next lookup rebuilds them from the records.
		clearIndexes();
		indexesDisabled = true;
	}

	public final synchronized void enableIndexes() throws IOException {
		clearIndexes();
		indexesDisabled = false;
	}

	// ---------------------------------------------------------------------------------------------
	// - Saving / Updating
	// ---------------------------------------------------------------------------------------------

	public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf,
					FileHistory fileHistory) throws IOException {
		// An existing entry keeps its position and history slot and is rewritten in place;
		// otherwise a new record is appended at the current end of data.
		boolean newFile = false;
		FileManifestEntry entry = getEntryFromExisting(svf);
		if (entry == null) {
			newFile = true;
			long position = getDataSize();
			entry = newFileManifestEntry(position, svf);
		}
		writeEntry(entry, newFile, fileHistory);
	}

	/**
	 * Appends a removed (deleted, without history) entry for the given backup file.
	 */
	public final synchronized void saveRemovedEntry(SecureBackupFile sbf) throws IOException {
		// Appended with a history-less pointer and newFile false, so writeEntry makes no index
		// entry and no stats change; only the entry count grows here, and the saved-file count is
		// untouched.
		long now = System.currentTimeMillis();
		Version version = new Version(now, 0, 0, null, sbf.getFileType());
		version.deleted(now);

		SecureFileVersion sfv = new SecureFileVersion(sbf, version);

		long position = getDataSize();
		FileManifestEntry entry = newFileManifestEntry(position, sfv);
		writeEntry(entry, false, null);
		statsFile.adjustStats(0, 1);
	}

	public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData)
					throws IOException {
		boolean newFile;
		// The history of an existing entry is loaded and extended, while a new id starts an empty
		// history. Returns true when a record was appended.
		FileHistory fileHistory = null;
		FileManifestEntry entry = getEntryFromExisting(svf);
		if (entry != null) {
			newFile = false;
			fileHistory = getFileHistory(entry.getFileHistoryPointer());
		} else {
			newFile = true;
			long position = getDataSize();
			entry = newFileManifestEntry(position, svf);
		}
		if (fileHistory == null) {
			fileHistory = new FileHistory(svf.getFileId());
		}
		// A null versionData marks a deletion: deleted version data is added with the handler id
		// of the last version data, or 4 when the history has none.
		if (versionData == null) { // This is a deleted entry
			Version version = svf.getVersion();
			assert version.isDeleted();

			short handlerId = 4;
			VersionData last = fileHistory.getLastVersionData();
			if (last != null) handlerId = last.getHandlerId();

			versionData = fileHistory.addDeletedVersionData(version, handlerId);
		} else {
			fileHistory.addVersionData(versionData);
		}

		// The entry and the history must carry the same version bytes; writeEntry checks again
		// that their timestamps agree.
		assert ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes());

		writeEntry(entry, newFile, fileHistory);

		return newFile;
	}

	private final FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException {
		FileManifestEntry existingEntry;
		// Returns the stored entry with its version replaced by svf, ready for an in-place
		// rewrite, or null when the id is absent, its record is removed or corrupt, or the path
		// length differs.
		try {
			SecureBackupFile backupFile = svf.getBackupFile();
			FileId fileId = backupFile.getFileId();
			existingEntry = getEntry(fileId);
			if (existingEntry != null) {
				FileId foundFileId = existingEntry.getFileId();
				// An index that points at another id's record: both indexes are cleared so the
				// next lookup rebuilds them, and the write is refused.
				if (!fileId.equals(foundFileId)) {
					clearIndexes();
					throw new IOException("Unexpected fileId found when writing an existing backup file!  Indexes cleared! - " + "svf=" + svf
									+ ", existingEntry=" + existingEntry + ", " + this);
				}
				short existingPathLen = existingEntry.getPathLen();
				short newPathLen = (short) backupFile.getEncPathBytes().length;
				// A record spans 88 bytes plus its path and the next record follows directly, so a
				// path of another length cannot be rewritten in place. The old record is marked
				// removed, and null makes the caller append a new one.
				if (existingPathLen != newPathLen) {
					log.warn("New path bytes length is different than existing!  " + "Removing FMF entry and adding a new one " + svf + ", " + this);
					removeSecureBackupFile(fileId);
					commit();
					existingEntry = null;
				} else {
					existingEntry.secureFileVersion = svf;
				}
			}
		} catch (FileManifest.CorruptFileManifestException e) {
			log.warn("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
			existingEntry = null;
		}
		return existingEntry;
	}

	private final void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory) throws IOException {
		SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
		Version version = entry.secureFileVersion.getVersion();
		FileId fileId = backupFile.getFileId();
		// Timestamps outside ValidFields would make the record fail validateFixedPortion on its
		// next read, so they are rejected here.
		if (version.getTimestamp() < ValidFields.MIN_BACKUP_TIMESTAMP || version.getTimestamp() > ValidFields.MAX_TIMESTAMP) {
			throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! " + entry + "," + this);
		}
		// The path length is stored in two bytes as a signed short.
		if (backupFile.getEncPathBytes().length > Short.MAX_VALUE) {
			throw new FileManifestRuntimeException("FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! " + entry + "," + this);
		}

		// Order of steps: the checksum form is built first, because it leaves out the history
		// pointer that saving the history may change. Then the history is saved and its new
		// pointer copied into the entry, and last the full record is written with that pointer.
		ByteBuffer writeBuf = entryWriteBuf.getWriteBuf(entry);
		entry.toChecksumByteBuffer(writeBuf);
		MD5Value entryChecksum = getEntryMd5(writeBuf);
		if (fileHistory != null) {
			Version fhLastVersion = fileHistory.getLastVersionData();
			if (version == null || fhLastVersion == null || version.getTimestamp() != fhLastVersion.getTimestamp()) {
				throw new FileManifestRuntimeException("FMF-ERROR: Inconsistent last Versions! Skipping save..." + "entry=" + entry + ", fhLastVersion="
								+ fhLastVersion);
			}
			// The history keeps the checksum of the entry it belongs to.
			fileHistory.setFileManifestEntryChecksum(entryChecksum);
			saveFileHistory(fileId, fileHistory, entry);
		}
		entry.toEntryByteBuffer(writeBuf);
		super.write(writeBuf, entry.position);
		// Index updates happen only for appended records; an in-place rewrite keeps the same
		// position and ids. Stats gain one entry and one saved file.
		if (newFile) {
			statsFile.adjustStats(1, 1);
			if (!indexesDisabled) {
				// Rebuilds first when reindex is set, so the new keys go into a complete index.
				buildIndexes();
				boolean commit = shouldCommit();
				fileIdIndex.set(backupFile.getFileId(), entry.position, commit);
				addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId(), commit);
			}
		}
	}

	private final MD5Value getEntryMd5(ByteBuffer data) {
		// Hashes from the buffer's position to its limit, which after the flip in toByteBuffer is
		// the whole checksum form.
		entryMd5.init();
		entryMd5.update(data.array(), data.position(), data.remaining());
		return new MD5Value(entryMd5.getValue());
	}

	private FileManifestEntry newFileManifestEntry(long position, SecureFileVersion sfv) {
		// The pointer starts without history; writeEntry replaces it when a history is saved.
		return new FileManifestEntry(position, sfv, new FileHistoryPointer(sfv.getFileId()));
	}

	private final boolean shouldCommit() {
		boolean commitDue;
		// Grants a commit at most once per 2000 ms and records the time. With lastCommitTs at
		// 10000, a write at 11500 gets false (1500 is not over 2000), and a write at 12001 gets
		// true and moves lastCommitTs to 12001.
		long now = System.currentTimeMillis();
		if (now - lastCommitTs > 2000) {
			lastCommitTs = now;
			commitDue = true;
		} else {
			commitDue = false;
		}
		return commitDue;
	}

	// ---------------------------------------------------------------------------------------------
	// - Retrieving File Manifest Entries
	// ---------------------------------------------------------------------------------------------

	public final synchronized long getPosition(FileId fileId) throws IOException {
		long position;
		// Returns -1 for absent ids and for every id while indexes are disabled; otherwise a
		// pending rebuild runs before the lookup.
		if (!indexesDisabled) {
			buildIndexes();
			position = fileIdIndex.getPosition(fileId);
		} else {
			position = -1;
		}
		return position;
	}

	/**
	 * Removes the given {@link com.renrilin.io.path.FileId} from the manifest.
	 * 
	 * @param fileId The {@link com.renrilin.io.path.FileId} to remove
	 * @return Returns TRUE if the file was found and removed, otherwise FALSE
	 */
	public final synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException {
		// Removal only clears the history pointer in place; the record, its id key and its
		// parent/child key all stay, and readers see the entry as removed. Only a record that
		// still has history counts as removed, so a second removal of the same id returns false.
		boolean removed = false;
		long position = getPosition(fileId);
		if (position > -1) {
			ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
			FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (fileId.equals(foundFileId)) {
				if (fixedBuf.getLong(FH_DATA_POS_POS) > NO_FILE_HISTORY_POS) {
					remove(fixedBuf, position);
					removed = true;
					statsFile.adjustStats(-1, 0);
				}
			} else {
				// A mismatched id is logged and left alone, and the method returns false.
				FileManifestRuntimeException e = new FileManifestRuntimeException("Unexpected fileId found when removing a " + "backup file! - fileId=" + fileId
								+ ", position=" + position + ", foundFileId=" + foundFileId + ", " + this);
				log.warn("Exception removing backupFile! " + e, e);
			}
		}
		return removed;
	}

	/**
	 * Marks the duplicate entry at the given position with the removed file id and removes it.
	 */
	private void removeDuplicate(ByteBuffer fixedBuf, long position) throws IOException {
		((Buffer) fixedBuf).position(FILE_ID_POS);
		// remove rewinds the buffer and writes it back whole, so the new id and the cleared
		// pointer land in one write.
		fixedBuf.put(REMOVED_FILE_ID.array());
		remove(fixedBuf, position);
	}

	/**
	 * Removes the backup file that begins at the given byte position in the file represented by the provided byte
	 * buffer. The buffer <i>MUST</i> be the entire fixed portion of the file manifest entry.
	 */
	private void remove(ByteBuffer fixedBuf, long position) throws IOException {
		((Buffer) fixedBuf).position(FH_DATA_POS_POS);
		// Only the history position and length change; every other byte of the fixed portion is
		// written back as given, and the rewind makes the write cover all 88 bytes from the record
		// start.
		fixedBuf.putLong(NO_FILE_HISTORY_POS);
		((Buffer) fixedBuf).position(FH_DATA_LEN_POS);
		fixedBuf.putInt(0);
		((Buffer) fixedBuf).rewind();
		super.write(fixedBuf, position);
	}

	public final synchronized boolean contains(FileId fileId) throws IOException {
		// False for removed records, since getEntry hides them.
		FileManifestEntry entry = getEntry(fileId);
		return entry != null;
	}

	public final synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {
		// Unlike getEntryFromExisting, an id mismatch here is logged and answered with null after
		// clearing the indexes, not thrown.
		SecureFileVersion version;
		long position = getPosition(fileId);
		if (position > -1) {
			FileManifestEntry entry = getEntryAtPosition(position);
			if (entry.isRemoved()) {
				version = null;
			} else {
				version = entry.secureFileVersion;
				if (!version.getFileId().equals(fileId)) {
					clearIndexes();
					FileManifestRuntimeException d = new FileManifestRuntimeException("File Ids DO NOT MATCH, clearing indexes! " + "requested=" + fileId
									+ ", found= " + version + ", " + this);
					log.warn(d.getMessage(), d);
					version = null;
				}
			}
		} else {
			version = null;
		}
		return version;
	}

	public final synchronized java.util.List<SecureFileVersion> getChildren(FileId fileId) throws IOException {
		return getChildren(fileId, null);
	}

	public final synchronized List<SecureFileVersion> getChildren(FileId fileId, FileVersionSetBatch batch) throws IOException {
		List<SecureFileVersion> list;
		// Children whose records are removed or absent are left out; the result is null when no
		// listing starts for the parent.
		Collection<FileId> childIds = getChildrenFileIds(fileId, batch);
		if (childIds != null && childIds.size() > 0) {
			list = new ArrayList<SecureFileVersion>(childIds.size());
			for (FileId childId : childIds) {
				SecureFileVersion child = getSecureBackupFileVersion(childId);
				if (child != null) {
					list.add(child);
				}
			}
		} else {
			list = null;
		}
		return list;
	}

	public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException {
		return getChildrenFileIds(parentFileId, null);
	}

	public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId, FileVersionSetBatch batch) throws IOException {
		List<FileId> list;
		boolean backForSeconds = true;

		buildIndexes();

		// Without a batch cursor, the scan starts at the marker key (parent, FIRST_FILE_ID) that
		// addParentChildIndex stores for every parent; with one, it starts at (parent, last id of
		// the previous batch). If the starting key is absent, the result is null.
		if (batch == null || batch.getLastFileId() == null) backForSeconds = false;
		FileId firstChild = (backForSeconds ? batch.getLastFileId() : FIRST_FILE_ID);
		ByteArray key = new ByteArray(parentFileId, firstChild);

		if (parentChildIndex.containsKey(key)) {
			list = new ArrayList<FileId>();
			if (backForSeconds) parentChildIndex.nextKey(key);
			do {
				key = parentChildIndex.nextKey(key);
				// The first key with another parent, or the end of the index, ends the listing and
				// marks the batch done; reaching the batch size first returns without marking it.
				if (key == null || !key.startsWith(parentFileId)) {
					if (batch != null) batch.setDone(true);
					break;
				}

				// The child id is the second 16 bytes of the key.
				FileId childFileId = new FileId(key.subArray(PARENT_FILE_ID_POS, FILE_ID_SIZE));
				list.add(childFileId);
			} while (batch == null || list.size() < batch.getBatchSize());
		} else {
			list = null;
		}
		return list;
	}

	public final synchronized String getSecureComparePath(SecureBackupFile backupFile, SizedMap<FileId, String> cache, List<FileId> fileIds) throws MissingParentException,
					InvalidFileIdException, IOException {

		buildIndexes();

		if (fileIds != null) {
			fileIds.clear();
		}
		// Builds a path of ids from the root down: for root → A → B → file F the result is
		// "A/B/F", each id in its string form, plus a trailing "/" when F is a directory. fileIds
		// is refilled with the ancestors visited, nearest first: B, A, then the root id.
		FileId fileId = backupFile.getFileId();
		FileId parentFileId = backupFile.getParentFileId();
		String parentPath = getSecureComparePath(fileId, parentFileId, backupFile.getFileType(), cache, fileIds);
		String comparePath = parentPath + fileId;
		if (backupFile.isDirectory()) {
			comparePath = comparePath + "/";
		}
		return comparePath;
	}

	private String getSecureComparePath(FileId fileId, FileId parentFileId, byte fileType, SizedMap<FileId, String> cache, List<FileId> fileIds)
					throws MissingParentException, InvalidFileIdException, IOException {
		// Returns the ancestor path of parentFileId followed by parentFileId and a slash, or ""
		// when the parent is the root. A cached path stops the climb, so fileIds then ends at the
		// id whose path came from the cache.
		if (fileIds != null) {
			fileIds.add(parentFileId);
		}
		String comparePath = "";
		if (!FileId.ROOT_ID.equals(parentFileId)) {
			String parentPath;
			if (cache != null) {
				parentPath = cache.get(parentFileId);
			} else {
				parentPath = null;
			}
			if (parentPath == null) {
				FileId parentOfParentFileId = getParentFileId(parentFileId);
				// No record for the parent id means the chain is broken; with indexes disabled,
				// every lookup ends here.
				if (parentOfParentFileId == null) {
					throw new MissingParentException(parentFileId, fileId, "Missing parent entry for fileId=" + fileId + ", parentFileId=" + parentFileId
									+ ", fileType=" + fileType);
				} else if (parentFileId.equals(parentOfParentFileId)) {
					throw new InvalidFileIdException("Parent of parent matches parent! fileId=" + fileId + ", parentFileId=" + parentFileId + ", fileType="
									+ fileType + ", parentOfParentFileId=" + parentOfParentFileId);
				} else {
					int parentFileType;
					// The child's type picks the type passed for its parent: 1 unless the child's
					// type is 3 or 2, which give 0. Only paths computed with type 1 are cached.
					if (fileType != 3 && fileType != 2) {
						parentFileType = 1;
					} else {
						parentFileType = 0;
					}
					parentPath = getSecureComparePath(parentFileId, parentOfParentFileId, (byte) parentFileType, cache, fileIds);
					if (cache != null && parentFileType == 1) {
						cache.put(parentFileId, parentPath);
					}
				}
			}
			comparePath = parentPath + parentFileId + "/";
		}
		return comparePath;
	}

	private final FileId getParentFileId(FileId fileId) throws IOException {
		FileId parentFileId = null;
		// Reads the fixed portion at the indexed position. The first id read is checked against
		// fileId, and the second, taken from the parent id field in the order FixedPortion also
		// reads them, is returned. Removed records still answer, since only the id is compared.
		long position = getPosition(fileId);
		if (position > -1) {
			ByteBuffer fixedBuf = getFixedByteBufferAtPosition(position);
			FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (tmpFileId.equals(fileId)) {
				parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			} else {
				log.warn("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
			}
		}
		return parentFileId;
	}

	public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
		FileManifestEntry entryAtPosition;
		long position = getPosition(fileId);
		// Null for absent ids and for removed records; a record that fails validation raises
		// CorruptFileManifestException instead.
		if (position > -1) {
			entryAtPosition = getEntryAtPosition(position);
			if (entryAtPosition.isRemoved()) {
				entryAtPosition = null;
			}
		} else {
			entryAtPosition = null;
		}
		return entryAtPosition;
	}

	private final FileManifestEntry getEntryAtPosition(long position) throws IOException {
		FixedPortion fixedPortion = getFixedPortionOfBackupFileAtPosition(position);
		return getEntryAtPosition(fixedPortion);
	}

	private final FileManifestEntry getEntryAtPosition(FixedPortion fixedPortion) throws IOException {
		// Reads the encrypted path that follows the fixed portion; an empty path skips the read.
		long position = fixedPortion.entryPosition;
		short pathLen = fixedPortion.encPathLen;
		byte[] encPathBytes = new byte[pathLen];
		if (pathLen > 0) {
			super.get(encPathBytes, position + PATH_POS);
		}
		SecureBackupFile bf = new SecureBackupFile(fixedPortion.fileId, fixedPortion.parentFileId, fixedPortion.fileType, encPathBytes);
		SecureFileVersion fv = new SecureFileVersion(bf, fixedPortion.version);
		FileHistoryPointer pointer = new FileHistoryPointer(fixedPortion.fileId, fixedPortion.fhPosition, fixedPortion.fhLength);
		return new FileManifestEntry(position, fv, pointer);
	}

	/**
	 * This creates a special container object with all the entry info required to build the indexes, stats, etc. The
	 * method validates the data so the return object is the validated data, i.e. if any data is invalid, a {@link
	 * CorruptFileManifestException} will be thrown.
	 * 
	 * @throws CorruptFileManifestException Corrupted file manifest
	 */
	private final FixedPortion getFixedPortionOfBackupFileAtPosition(long position) throws CorruptFileManifestException, IOException {
		ByteBuffer buffer = getFixedByteBufferAtPosition(position);
		FixedPortion fixedPortion = new FixedPortion(position, buffer);
		// The handler hears about corruption before the exception reaches the caller.
		try {
			validateFixedPortion(fixedPortion, false);
		} catch (CorruptFileManifestException e) {
			corrupted();
			throw e;
		}
		return fixedPortion;
	}

	/**
	 * @throws IOException If a complete fixed portion cannot be read; the file is then truncated at the given position.
	 */
	private final ByteBuffer getFixedByteBufferAtPosition(long position) throws IOException {
		((Buffer) fixedBuf).clear();

		// Reads up to 88 bytes; fewer means the file ends inside a record.
		super.get(fixedBuf, position);
		((Buffer) fixedBuf).flip();

		// A partial record at the end is cut off: indexes are cleared, the file is truncated at
		// the record start (which also recounts stats), and the caller gets an IOException instead
		// of a buffer.
		if (fixedBuf.remaining() != FIXED_PORTION_SIZE) {
			clearIndexes();
			String thisBefore = "" + this;
			truncate(position);
			throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position + ", fixedBuf=" + fixedBuf + ", thisBefore="
							+ thisBefore + ", this after truncate: " + this);
		}
		return fixedBuf;
	}

	private void validateEntry(FixedPortion fixedPortion, boolean repairMode, ICipherPair cipher) throws CorruptFileManifestException, IOException {
		// With a cipher, a record must also decrypt; a decryption failure is reported as
		// corruption, so repair treats it like bad bytes.
		validateFixedPortion(fixedPortion, repairMode);
		if (cipher != null) {
			FileManifestEntry entry = getEntryAtPosition(fixedPortion);
			try {
				entry.getSecureFileVersion().toFileVersion(cipher);
			} catch (CryptoException e) {
				String msg = msgR("CryptoException decrypting entry! " + entry + ", " + e);
				log.warn(msg);
				throw new CorruptFileManifestException(msg, fixedPortion);
			}
		}
	}

	private void validateFixedPortion(FixedPortion fixedPortion, boolean repairMode) throws CorruptFileManifestException {
		// common
		boolean validType = FileStat.isValidType(fixedPortion.fileType);
		boolean validBackupTs = isValid(fixedPortion.version.getTimestamp(), ValidFields.MIN_BACKUP_TIMESTAMP, ValidFields.MAX_TIMESTAMP);
		byte versionFileType = fixedPortion.version.getFileType();
		boolean validVersionType = FileStat.isValidType(versionFileType);
		boolean typesMatch = (fixedPortion.fileType == versionFileType);
		boolean validEncPathLength = isValid(fixedPortion.encPathLen, 0, Short.MAX_VALUE);
		boolean validBasics = validType && validBackupTs && validVersionType && validEncPathLength && typesMatch;

		boolean removed = fixedPortion.isRemoved();

		// removed (no history) data
		if (removed) {
			if (!validBasics) {
				StringBuilder m;
				String msg = null;
				// In repair mode, the many one-byte probes stay silent and the exception carries a
				// null message.
				if (!repairMode) {
					m = new StringBuilder();
					m.append(", validType = ").append(validType);
					m.append(", validBackupTs = ").append(validBackupTs);
					m.append(", validVersionType = ").append(validVersionType);
					m.append(", validEncPathLength = ").append(validEncPathLength);
					m.append(", typesMatch = ").append(typesMatch);
					msg = "CORRUPT FMF ENTRY (REMOVED) " + fixedPortion + m.toString() + ", " + this;
					log.warn(msg);
				}
				throw new CorruptFileManifestException(msg, fixedPortion);
			}
		} else { // unremoved (history) data
			boolean validSourceLength = isValid(fixedPortion.version.getSourceLength(), 0, ValidFields.MAX_SOURCE_LEN);
			boolean validFHPos = isValid(fixedPortion.fhPosition, NO_FILE_HISTORY_POS, ValidFields.MAX_FH_POS);
			boolean validFHLength = isValid(fixedPortion.fhLength, 0, Integer.MAX_VALUE);
			if (!validBasics || !validSourceLength || !validFHPos || !validFHLength) {
				StringBuilder m;
				String msg = null;
				if (!repairMode) {
					m = new StringBuilder();
					m.append(", validType = ").append(validType);
					m.append(", validBackupTs = ").append(validBackupTs);
					m.append(", validSourceLength = ").append(validSourceLength);
					m.append(", validVersionType = ").append(validVersionType);
					m.append(", validFHPos = ").append(validFHPos);
					m.append(", validFHLength = ").append(validFHLength);
					m.append(", validEncPathLength = ").append(validEncPathLength);
					m.append(", typesMatch = ").append(typesMatch);
					msg = "CORRUPT FMF ENTRY " + fixedPortion + m.toString() + ", " + this;
					log.warn(msg);
				}
				throw new CorruptFileManifestException(msg, fixedPortion);
			}
		}
	}

	private static boolean isValid(long val, long min, long max) {
		// Both bounds inclusive.
		return val >= min && val <= max;
	}

	private static boolean isValid(int val, int min, int max) {
		// Also used for the short path length, widened to int.
		return val >= min && val <= max;
	}

	private final void saveFileHistory(FileId fileId, FileHistory fileHistory, FileManifestEntry entry) throws IOException {
		DataFile hdf = historyDataFile;
		ByteBuffer fhBytes = fileHistory.toBytes();
		int length = fhBytes.remaining();
		long position;
		FileHistoryPointer prevFhPointer = entry.fileHistoryPointer;
		// The old slot is reused only when the new bytes fit; otherwise the history is appended at
		// the end of the history file, and the old slot stays unused until compaction. The pointer
		// records the new length, so a slot's usable size shrinks: a 500-byte slot rewritten with
		// 480 bytes then holds 480, and a later 490-byte history is appended.
		if (prevFhPointer != null && prevFhPointer.fhPosition > NO_FILE_HISTORY_POS && prevFhPointer.fhLength >= length) {
			position = prevFhPointer.fhPosition;
		} else {
			position = hdf.getDataSize();
		}
		hdf.write(fhBytes, position);
		// Replaces the entry's pointer so the record written next points at these bytes.
		entry.fileHistoryPointer = new FileHistoryPointer(fileId, position, length);
	}

	public final synchronized FileHistory getFileHistory(FileId fileId) throws FileManifestEntryRemovedException, IOException {
		FileHistoryPointer pointer = getFileHistoryPointer(fileId);
		// An id with no record or no history gets an empty history rather than null.
		return pointer != null && pointer.hasHistory() ? getFileHistory(pointer) : new FileHistory(fileId);
	}

	public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer) throws FileManifestEntryRemovedException, IOException {
		try {
			long fhPosition = pointer.getFhPosition();
			int fhLen = pointer.getFhLength();
			// A pointer without history, or with a length below one, counts as unreadable.
			if (!pointer.hasHistory() || fhLen < 1 || fhLen > Integer.MAX_VALUE) {
				throw new Exception("INVALID File history pointer=" + pointer);
			}
			byte[] fhBytes = historyDataFile.getBytes(fhLen, fhPosition);
			try {
				return new FileHistory(fhBytes);
			} catch (CompressionIOException e) {
				throw new Exception(e);
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			log.warn("Exception getting file history! Remove entry. pointer=" + pointer + ", e=" + e + ", " + this);
			FileId fileId = pointer.getFileId();
			try {
				removeSecureBackupFile(fileId);
			} finally {
				if (handler != null) {
					handler.fileManifestEntryRemoved(fileId);
				}
			}
			throw new FileManifestEntryRemovedException("Exception getting file history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
		}
	}

	public final synchronized VersionHistory getVersionHistory(FileId fileId) throws FileManifestEntryRemovedException, IOException {
		// Same read and failure handling as getFileHistory(pointer), but the result is null when
		// the entry has no history.
		try {
			VersionHistory history;
			FileHistoryPointer pointer = getFileHistoryPointer(fileId);
			if (pointer != null && pointer.hasHistory()) {
				int fhLen = pointer.getFhLength();
				if (fhLen < 1 || fhLen > Integer.MAX_VALUE) {
					throw new Exception("INVALID File history pointer=" + pointer);
				}
				byte[] fhBytes = historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
				try {
					history = new VersionHistory(fhBytes);
				} catch (CompressionIOException e) {
					throw new Exception(e);
				}
			} else {
				history = null;
			}
			return history;
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			try {
				removeSecureBackupFile(fileId);
			} finally {
				if (handler != null) {
					handler.fileManifestEntryRemoved(fileId);
				}
			}
			throw new FileManifestEntryRemovedException("Exception getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this,
							e);
		}
	}

	public final synchronized IOIterator<FileId> fileIdIterator() throws IOException {
		// Keys come straight from the id index, so ids of removed records are included.
		buildIndexes();
		return new FileIdIterator(fileIdIndex.keyIterator());
	}

	public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
		return fileManifestEntryIterator(false);
	}

	public final IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException {
		// Walks records from position zero; see FileManifestEntryIterator for the call order it
		// needs.
		return new FileManifestEntryIterator(includeRemoved);
	}

	public final synchronized Collection<SecureFileVersion> getFileVersionsBySourcePath(String regex, boolean fileNameOnly, ICipherPair cipher,
					FileVersionSetBatch batch) throws IOException, CryptoException {
		buildIndexes();
		List<SecureFileVersion> results = new ArrayList<SecureFileVersion>();
		// Each live record is decrypted, and resource files are skipped; the regex must match the
		// whole file name or source path, since Matcher.matches is used. A decryption failure
		// aborts the search. With a batch, the method returns once the batch size is reached and
		// marks the batch done only after a full pass.
		Pattern pattern = Pattern.compile(regex);
		IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
		while (iterator.hasNext()) {
			FileManifestEntry entry = iterator.next();
			FileVersion fileVersion = entry.secureFileVersion.toFileVersion(cipher);
			if (!fileVersion.isResourceFile()) {
				String path = fileNameOnly ? fileVersion.getPath().getName() : fileVersion.getBackupFile().getSourcePath();
				Matcher matcher = pattern.matcher(path);
				if (matcher.matches()) {
					results.add(entry.secureFileVersion);
					if (batch != null && results.size() >= batch.getBatchSize()) return results;
				}
			}
		}
		if (batch != null) {
			batch.setDone(true);
		}
		return results;
	}

	public final synchronized int getNumEntries() {
		// Stored counts with no scan; calcNumEntries and calcNumSavedFiles rescan and store their
		// result.
		return statsFile.getStats().numEntries;
	}

	public final synchronized int getNumSavedFiles() {
		return statsFile.getStats().numSavedFiles;
	}

	public final synchronized int calcNumSavedFiles() throws IOException {
		FMFStats stats = calcStats();
		return stats.numSavedFiles;
	}

	public final synchronized int calcNumEntries() throws IOException {
		FMFStats stats = calcStats();
		return stats.numEntries;
	}

	private final synchronized FMFStats calcStats() throws IOException {
		FMFStats stats = new FMFStats();
		try {
			log.debug("Calculating FMF stats..." + this);
			Stopwatch st = new Stopwatch();
			long dataSize = getDataSize();
			// Steps record by record, each starting 88 bytes plus the previous path length past
			// the last. Removed records count as entries but not as saved files.
			for (long entryPos = 0; entryPos < dataSize;) {
				FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
				short pathLen = fixed.encPathLen;
				stats.numEntries++;
				if (!fixed.isRemoved()) {
					stats.numSavedFiles++;
				}
				entryPos += FIXED_PORTION_SIZE + pathLen;
			}
			log.debug("Done calculating FMF stats...storing. stats=" + stats + ", time(ms)=" + st.stop());
			statsFile.setStats(stats.numSavedFiles, stats.numEntries);
		} catch (FileManifest.CorruptFileManifestException e) {
			log.warn("CorruptFileManifestException while calculating stats.  Setting to " + stats);
			// On a corrupt record the partial counts are stored, raised to at least 1, so
			// initStats, which rescans when a count is zero or less, does not rescan on every
			// open.
			if (stats.numSavedFiles == 0) {
				stats.numSavedFiles = 1;
			}
			if (stats.numEntries == 0) {
				stats.numEntries = 1;
			}
			statsFile.setStats(stats.numSavedFiles, stats.numEntries);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Anything other than I/O or corruption clears the indexes and reports the manifest
			// corrupt.
			clearIndexes();
			corrupted();
			throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception getting num backup files. " + "FMF INDEXES CLEARED! " + this + ", " + e, e);
		}
		return stats;
	}

	private final FileHistoryPointer getFileHistoryPointer(FileId fileId) throws IOException {
		FileHistoryPointer pointer;
		long position = getPosition(fileId);
		if (position > -1) {
			// Reads the 8-byte history position and 4-byte length into a buffer of its own, so the
			// shared fixedBuf is untouched. Removed records give a pointer without history, not
			// null.
			ByteBuffer buf = ByteBuffer.allocate(FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE); // NOT WRITE BUFFER!
			get(buf, position + FH_DATA_POS_POS);
			((Buffer) buf).flip();
			pointer = new FileHistoryPointer(fileId, buf.getLong(), buf.getInt());
		} else {
			pointer = null;
		}
		return pointer;
	}

	// ---------------------------------------------------------------------------------------------
	// - Compacting
	// ---------------------------------------------------------------------------------------------
	public interface CompactFileManifestRule {
		/**
		 * Asked once at the start of compact; false makes compact return without touching any
		 * file.
		 */
		public boolean shouldCompact(FileManifest fileManifest) throws IOException;
	}

	public static class CompactFileManifestNowRule implements CompactFileManifestRule {
		@Override
		public boolean shouldCompact(FileManifest fileManifest) throws IOException {
			return true;
		}

		@Override
		public String toString() {
			return LangUtils.getClassShortName(getClass());
		}
	}

	public static class CompactFileManifestScrapPercentRule implements CompactFileManifestRule {
		private double percentScrapAllowed;

		public CompactFileManifestScrapPercentRule(double percentScrapAllowed) {
			this.percentScrapAllowed = percentScrapAllowed;
		}

		@Override
		public boolean shouldCompact(FileManifest fileManifest) throws IOException {
			return true;
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
			buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
			buffer.append("]");
			return buffer.toString();
		}
	}

	private String msgC(String text) {
		return "COMPACT:FMF: " + text + "; " + this;
	}

	public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control) throws ControlException, IOException {
		boolean shouldCompact = rule.shouldCompact(this);
		if (!shouldCompact) {
			log.trace(msgC("Should compact is false, skipping. " + rule));
		} else {
			log.info(msgC("START rule=" + rule));
			boolean success = false;
			Stopwatch st = new Stopwatch();
			// Leftover save and temp files from an earlier run are deleted first.
			File saveFMFFile = new File(getPath() + SAVE_COMPACT_EXT);
			File saveHDFFile = new File(historyDataFile.getPath() + SAVE_COMPACT_EXT);
			saveFMFFile.delete();
			saveHDFFile.delete();
			String tempFMFPath = getPath() + TMP_COMPACT_EXT;
			String tempHDFPath = historyDataFile.getPath() + TMP_COMPACT_EXT;
			File tmpFMFFile = new File(tempFMFPath);
			File tmpHDFFile = new File(tempHDFPath);
			tmpFMFFile.delete();
			tmpHDFFile.delete();
			// The copy is built with indexes disabled, so every save appends and no index work is
			// done until the copy is in place.
			FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);
			try {
				tmp.open();
				tmp.disableIndexes();
				int total = getNumEntries();
				int count = 0;
				// Removed records are read too, so progress advances once per record, but only
				// live ones are copied. A record whose history cannot be read is removed from this
				// manifest by getFileHistory and skipped.
				IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
				while (iter.hasNext()) {
					FileManifestEntry entry = iter.next();
					// control.check may stop the run here with ControlException, before any
					// renaming, leaving the original files untouched.
					control.check();
					control.increment();
					if (!entry.isRemoved()) {
						try {
							FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
							tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
						} catch (FileManifest.FileManifestRuntimeException e) {
							log.warn(msgC("FileManifestRuntimeException, skipping - entry=" + entry + ", " + e));
						} catch (FileManifest.FileManifestEntryRemovedException e) {
							log.warn(msgC("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
						}
					} else {
						if (entry.getSecureFileVersion().isDirectory() && log.isTraceEnabled()) {
							log.trace("Removed directory skipped. " + entry);
						}
					}
					count++;
					if (count % 10000 == 0 && count > 0) {
						log.info(msgC("... " + count + "/" + total));
					}
				}
				tmp.close();
				try {
					// Indexes are cleared so the reopened manifest rebuilds them against the new
					// record positions.
					clearIndexes();
					close();
					File origFMFFile = getPath();
					File origHDFFile = historyDataFile.getPath();
					// Both originals are moved aside before the copies take their names. If the
					// history copy fails to move in, both originals are restored; if the manifest
					// copy fails, the manifest original is restored.
					if (origFMFFile.renameTo(saveFMFFile) && origHDFFile.renameTo(saveHDFFile)) {
						boolean revertFMF = false;
						if (tmpFMFFile.renameTo(origFMFFile)) {
							if (tmpHDFFile.renameTo(origHDFFile)) {
								saveFMFFile.delete();
								saveHDFFile.delete();
								success = true;
							} else {
								log.warn(msgC("FAILED to rename HDF while pruning, reverting"));
								revertFMF = true;
								origHDFFile.delete();
								if (!saveHDFFile.renameTo(origHDFFile)) {
									log.warn(msgC("**** FAILED **** to rename HDF saved back to original!!!"));
								}
							}
						} else {
							log.warn(msgC("FAILED to rename FMF while pruning, reverting"));
							revertFMF = true;
						}
						if (revertFMF) {
							origFMFFile.delete();
							if (!saveFMFFile.renameTo(origFMFFile)) {
								log.warn(msgC("**** FAILED **** to rename FMF saved back to original!!!"));
							}
						}
					} else {
						log.warn(msgC("**** FAILED **** to rename orig FMF files to saved!!!"));
					}
				} finally {
					// Runs on success and failure alike: the manifest is reopened, and with
					// reindex set, buildIndexes rewrites both indexes and the stats from the
					// records now in place.
					DataFile.open(this);
					log.info(msgC("Rebuilding new indexes..."));
					buildIndexes(control);
				}
			} catch (ControlException e) {
				log.info(msgC("FMF compact INTERRUPTED"));
				throw e;
			} catch (IOException e) {
				throw e;
			} catch (Throwable e) {
				throw new FileManifestRuntimeException(msgC("FMF-ERROR: Exception while compacting FMF! " + e), e);
			} finally {
				// Deletes the temporary manifest's files, indexes and stats; after a successful
				// swap, its two data files have already been renamed away.
				tmp.delete();
			}
			log.info(msgC("DONE - success=" + success + ", time(ms)=" + st.stop()));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// - Testing & Utils
	// ---------------------------------------------------------------------------------------------

	public final synchronized void buildAllTest() throws IOException {
		// Walks every record, building its objects and discarding them; the only effects come from
		// a read or validation failure.
		long dataSize = getDataSize();
		for (long entryPos = 0; entryPos < dataSize;) {
			FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
			byte[] encPathBytes = new byte[fixed.encPathLen];
			super.get(encPathBytes, entryPos + PATH_POS);
			SecureBackupFile bfEntry = new SecureBackupFile(fixed.fileId, fixed.parentFileId, fixed.fileType, encPathBytes);
			new SecureFileVersion(bfEntry, fixed.version);
			entryPos += FIXED_PORTION_SIZE + fixed.encPathLen;
		}
	}

	public final synchronized void dumpFMF(long timestamp, boolean details, ICipherPair cipher128) throws IOException {
		// Writes a CSV next to the manifest, named with the given timestamp, and, with details, a
		// text dump of every live history next to the history file.
		FileOutputStream out = new FileOutputStream(getPath() + "." + timestamp + CSV_EXT);
		OutputStream detailsOut = null;
		try {
			if (details) {
				String detailsPath = historyDataFile.getPath() + "." + timestamp + ".txt";
				detailsOut = new BufferedOutputStream(new FileOutputStream(detailsPath));
			}
			dumpFMF(null, out, detailsOut, cipher128);
			out.flush();
			if (detailsOut != null) {
				detailsOut.flush();
			}
		} finally {
			// Nested finally so the details stream is closed even if closing the CSV throws.
			try {
				out.close();
			} finally {
				if (detailsOut != null) {
					detailsOut.close();
				}
			}
		}
	}

	public final synchronized void dumpFMF(Logger log, OutputStream out, OutputStream detailsOut, ICipherPair cipher128) throws IOException {
		// The log parameter shadows the class logger, so lines go to the caller's logger when one
		// is given. Removed records are listed too, but only live ones have their history dumped.
		buildIndexes();
		dumpHeader(log, out);
		IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
		while (iter.hasNext()) {
			FileManifestEntry entry = iter.next();
			dump(log, out, entry != null ? entry.toFMFRecordString(cipher128) : "null");
			if (detailsOut != null && !entry.isRemoved()) {
				FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
				if (fileHistory != null) {
					fileHistory.dump(detailsOut);
				} else {
					log.warn("Missing file history for backupFile=" + entry);
				}
			}
		}
	}

	private final void dumpHeader(Logger log, OutputStream out) throws IOException {
		dump(log, out, "fileId," + "parentFileId," + "type," + "pathLen," + "versionTimestamp," + "sourceLastModified," + "sourceLength," + "sourceChecksum,"
						+ "fileType," + "fhPosition," + "fhLen");
	}

	private final void dump(Logger log, OutputStream out, String line) throws IOException {
		if (log != null) {
			log.info(line);
		}
		if (out != null) {
			// String.getBytes() without a charset encodes with the platform default.
			out.write((line + "\n").getBytes());
		}
	}

	// ---------------------------------------------------------------------------------------------
	// - Repairing
	// ---------------------------------------------------------------------------------------------

	/**
	 * Repairs the FileManifest by validating each entry in the manifest. When entries which do not validate are
	 * discovered, all information from the bad entries through the next known good entry is removed, essentially
	 * removing the bad files from the FileManifest.
	 * 
	 * @param control See {@link Control} for description.
	 * @return Returns TRUE if the {@link FileManifest} was repaired, and FALSE otherwise.
	 * @throws IOException If an {@link IOException} occurs while rebulding indexes.
	 */
	public final synchronized boolean repair(Control control) throws IOException {
		return repair(control, null);
	}

	/**
	 * Repairs the FileManifest by validating each entry in the manifest. When entries which do not validate are
	 * discovered, all information from the bad entries through the next known good entry is removed, essentially
	 * removing the bad files from the FileManifest.
	 * 
	 * @param control See {@link Control} for description.
	 * @param cipher If not null, each entry must also decrypt with this cipher to be valid.
	 * @return Returns TRUE if the {@link FileManifest} was repaired, and FALSE otherwise.
	 * @throws IOException If an {@link IOException} occurs while rebulding indexes.
	 */
	public final synchronized boolean repair(Control control, ICipherPair cipher) throws IOException {
		super.checkOpen();
		Stopwatch st = new Stopwatch();
		long dataSize = getDataSize();
		DecimalFormat per = new DecimalFormat("0.0%");
		log.info(msgR("Start repairing FMF...dataSize=" + dataSize));
		// Indexes are cleared up front and rebuilt at the end from the repaired records.
		clearIndexes();
		try {
			int count = 0, corruptedCount = 0;
			for (long entryPos = 0; entryPos < dataSize;) {
				if (control != null) {
					control.check();
				}
				count++;
				// A partial record at the end is truncated by getFixedByteBufferAtPosition, which
				// ends repair with an IOException.
				FixedPortion fixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));

				try {
					validateEntry(fixed, false, cipher);
					short pathLen = fixed.encPathLen;
					if (count % 100000 == 0 && count > 0) {
						log.info(msgR("... repairing FMF count=" + count + ", corruptedCount=" + corruptedCount + ", pos: " + entryPos + "/" + dataSize + " ("
										+ per.format(MathUtils.getRatio(entryPos, dataSize)) + ")"));
					}
					entryPos += FIXED_PORTION_SIZE + pathLen;
					continue;
				} catch (FileManifest.CorruptFileManifestException e) {
					log.warn(msgR("... repairing; corrupted entry - corruptedCount=" + corruptedCount + ", fixed=" + fixed + ", " + e));
					corruptedCount++;
					// The handler is told once per repair, on the first bad record.
					if (corruptedCount == 1) {
						corrupted();
					}
					boolean offTrack = true;
					// The search starts right after the bad fixed portion and moves one byte at a
					// time; each probe needs a whole fixed portion to fit before the end of data.
					entryPos += FIXED_PORTION_SIZE;
					long offTrackCount = 0;
					while (offTrack && FIXED_PORTION_SIZE + entryPos < dataSize) {
						try {
							FixedPortion tmpFixed = new FixedPortion(entryPos, getFixedByteBufferAtPosition(entryPos));
							validateEntry(tmpFixed, true, cipher);
							// variableLen is the number of bytes between the end of the bad fixed
							// portion and the record that validated. It becomes the path length of
							// a removed record written over the bad one, so a scan steps from the
							// bad record straight to the good one.
							long variableLen = entryPos - (fixed.entryPosition + FIXED_PORTION_SIZE);
							int numEntriesInGap = 0;
							if (variableLen <= Short.MAX_VALUE) {
								removeCorrupted(fixed.entryPosition, (short) variableLen);
								numEntriesInGap++;
							} else {
								// Gaps longer than Short.MAX_VALUE are covered by a chain of
								// removed records, each 88 bytes plus at most 32767 path bytes.
								// For variableLen 40000 the paths are 32767 and then 40000 − 32767
								// − 88 = 7145, covering 88+32767+88+7145 = 40088 bytes, exactly 88
								// plus variableLen.
								long tmpPosition = fixed.entryPosition;
								long gap = variableLen;
								while (gap > 0) {
									// The first record reuses the bad record's own fixed portion;
									// each later one needs 88 bytes of its own, taken from the
									// gap.
									if (gap != variableLen) {
										gap -= FIXED_PORTION_SIZE;
									}
									short pathLen;
									if (gap <= Short.MAX_VALUE) {
										pathLen = (short) gap;
									} else {
										pathLen = Short.MAX_VALUE;
										long rem = gap - pathLen;
										// If what is left after a full record cannot hold another
										// fixed portion, this record is shortened so the next one
										// fits. For variableLen 32800, rem is 33, so the path
										// becomes 32712, and the last record has a path of 0.
										if (rem < FIXED_PORTION_SIZE) {
											pathLen -= FIXED_PORTION_SIZE - rem;
										}
									}
									gap -= pathLen;
									removeCorrupted(tmpPosition, pathLen);
									numEntriesInGap++;
									tmpPosition += FIXED_PORTION_SIZE + pathLen;
								}
							}
							log.warn(msgR("... repairing; on track - variableLen=" + variableLen + ", numEntriesInGap=" + numEntriesInGap + ", tmpFixed="
											+ tmpFixed));
							offTrack = false;
						} catch (FileManifest.CorruptFileManifestException e1) {
							entryPos += 1;
							offTrackCount++;
							if (offTrackCount % (1024 * 1024) == 0 && offTrackCount > 0) {
								log.warn(msgR("... repairing; off track - offTrackCount=" + offTrackCount + ", entryPos=" + entryPos));
							}
						}
					}
					// No valid record was found before the end, so everything from the bad record
					// on is cut off.
					if (offTrack) {
						log.warn(msgR("Still off track, truncating at bad entry - " + fixed));
						truncate(fixed.entryPosition);
						break;
					}
					continue;
				}
			}
			buildIndexes(control);
			log.info(msgR("Done repairing FMF! time(ms)=" + st.stop() + ", count=" + count + ", corruptedCount=" + corruptedCount));
			// True when at least one record was bad.
			return corruptedCount > 0;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception reparing FMF Indexes! " + this + ", " + e, e);
		}
	}

	private void removeCorrupted(long position, short pathLen) throws IOException {
		// Builds a fresh fixed portion: the id fields are left as allocated, the type is 1, the
		// current time goes as a long at the start of the version area, a 1 goes in the version's
		// last byte, and the path length is the given one. remove then clears the history pointer
		// and writes it; the following pathLen bytes stay as they are and are read as its path.
		ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
		((Buffer) fixedBuf).position(TYPE_POS);
		fixedBuf.put((byte) 1);
		((Buffer) fixedBuf).position(LATEST_VERSION_POS);
		fixedBuf.putLong(System.currentTimeMillis());
		((Buffer) fixedBuf).position(FH_DATA_POS_POS - 1);
		fixedBuf.put((byte) 1);
		((Buffer) fixedBuf).position(PATH_LEN_POS);
		fixedBuf.putShort(pathLen);
		remove(fixedBuf, position);
	}

	private String msgR(String text) {
		return "REPAIR:FMF: " + text + "; " + this;
	}

	// ---------------------------------------------------------------------------------------------
	// - Indexing
	// ---------------------------------------------------------------------------------------------

	private void buildIndexes() throws IOException {
		buildIndexes(null);
	}

	private final synchronized void buildIndexes(Control control) throws IOException {
		// Does nothing unless a rebuild is pending and indexes are enabled, so callers can call it
		// before every lookup at little cost. A rebuild also recounts the stats.
		if (reindex && !indexesDisabled) {
			super.checkOpen();
			Stopwatch st = new Stopwatch();
			long dataSize = getDataSize();
			FMFStats stats = new FMFStats();
			DecimalFormat per = new DecimalFormat("0.0%");
			log.info("Start building FMF Indexes..." + "dataSize=" + dataSize + ", " + this);
			clearIndexes();
			long entryPos = 0;
			try {
				while (entryPos < dataSize) {
					if (control != null) {
						control.check();
					}
					// Every record counts as an entry, removed or not.
					stats.numEntries++;
					FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);

					FileId fileId = fixed.fileId;
					FileId parentFileId = fixed.parentFileId;
					short pathLen = fixed.encPathLen;

					if (!fixed.isRemoved()) {
						// A file id already in the index means an earlier record for the same id.
						// That record is marked removed and the index moves to this later one, so
						// the last record for a file id wins. numSavedFiles was counted for a
						// live earlier record and is not counted again.
						long existingPosition = fileIdIndex.getPosition(fileId);
						if (existingPosition > -1) {
							ByteBuffer existingBuf = getFixedByteBufferAtPosition(existingPosition);
							FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
							if (fileId.equals(existingFileId)) {
								log.info("building FMF indexes: DUPLICATE found for fileId=" + fileId + ". Removing existing entry at existingPosition="
												+ existingPosition);
								// An earlier record with no history was never counted, so the live
								// record replacing it is counted now.
								if (existingBuf.getLong(FH_DATA_POS_POS) <= NO_FILE_HISTORY_POS) {
									stats.numSavedFiles++;
								}
								removeDuplicate(existingBuf, existingPosition);
							} else {
								FileManifestRuntimeException d = new FileManifestRuntimeException("FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!!"
												+ " - fileId=" + fileId + ", existingFileId=" + existingFileId + ", existingPosition=" + existingPosition + ", "
												+ this);
								log.warn(d.getMessage(), d);
							}
						} else {
							stats.numSavedFiles++;
						}
					}
					// Removed records are indexed too, so a later record for an id, live or
					// removed, takes over the id's index position; only records whose id is
					// REMOVED_FILE_ID are skipped.
					if (!isRemoved(fileId)) {
						boolean commit = shouldCommit();
						fileIdIndex.set(fileId, entryPos, commit);
						addParentChildIndex(fileId, parentFileId, commit);
					}

					if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
						log.info("... building FMF indexes " + stats + ", " + "pos: " + entryPos + "/" + dataSize + " (" + per.format(MathUtils.getRatio(entryPos, dataSize))
										+ ")" + "; " + getPath());
					}
					// A record at 0 with a 40-byte path puts the next at 128.
					entryPos += FIXED_PORTION_SIZE + pathLen;
				}
				commit();
				// Marks the indexes complete, so later buildIndexes calls return at once.
				reindex = false;
				statsFile.setStats(stats.numSavedFiles, stats.numEntries);
				log.info("Done building FMF Indexes! " + "time(ms)=" + st.stop() + ", " + stats + ", " + this);
			} catch (IOException e) { // NOT a corrupted exception, just rethrow
				clearIndexes(); // failed, clear, set reindex = true
				throw e;
			} catch (Exception e) {
				corrupted();
				throw new FileManifestRuntimeException("FMF-ERROR: Unexpected Exception building FMF Indexes! " + " FMF CORRUPTED! " + this + ", " + e, e);
			}
		}
	}

	private final void addParentChildIndex(FileId fileId, FileId parentFileId, boolean commit) throws IOException {
		// The marker key (parent, FIRST_FILE_ID) is added once per parent, because
		// getChildrenFileIds needs it as its starting point; index values are not read and are set
		// to 0.
		ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
		if (!parentChildIndex.containsKey(parentFirst)) {
			parentChildIndex.set(parentFirst, 0, commit);
		}
		parentChildIndex.set(new ByteArray(parentFileId, fileId), 0, commit);
	}

	@Deprecated
	private static boolean isRemoved(FileId fileId) {
		// Compares with the id written over replaced duplicates.
		return REMOVED_FILE_ID.equals(fileId);
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FileManifest[");
		b.append(super.toString());
		b.append(", historyDataFile=").append(historyDataFile);
		b.append(", stats=").append(statsFile.getStats());
		b.append("]");
		return b.toString();
	}

	// -------------------------------------------------------
	// I N N E R C L A S S E S . . .
	// -------------------------------------------------------

	public static final class FMFEntryBuffer {

		/**
		 * Starts with room for an 88-byte fixed portion and a 2048-byte path and grows to the
		 * exact size needed; it never shrinks.
		 */
		private ByteBuffer writeBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE + 2048);

		public ByteBuffer getWriteBuf(FileManifestEntry entry) {
			byte[] encPathBytes = entry.getSecureFileVersion().getBackupFile().getEncPathBytes();
			int lenNeeded = FIXED_PORTION_SIZE + encPathBytes.length;
			if (lenNeeded > writeBuf.capacity()) {
				writeBuf = ByteBuffer.allocate(lenNeeded);
			}
			return writeBuf;
		}
	}

	public interface ValidFields {

		/**
		 * Inclusive bounds checked by writeEntry and validateFixedPortion; a stored record outside
		 * them is treated as corrupt.
		 */
		long MAX_TIMESTAMP = 7258140000000L;
		long MIN_BACKUP_TIMESTAMP = 315554400000L;

		short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
		long MAX_FH_POS = 0x00000A0000000000L; // 10TB
		long MAX_SOURCE_LEN = 0x0004000000000000L; // 1PB
		int MAX_FH_LEN = Integer.MAX_VALUE;

	}

	private final class FMFStatsFile extends DataFile {

		/**
		 * In-memory copy of the counts; every change is written through to the file.
		 */
		private final FMFStats stats = new FMFStats();
		/**
		 * Two ints at offset 0: numSavedFiles, then numEntries.
		 */
		private final ByteBuffer statsBuffer = ByteBuffer.allocate(8);

		public FMFStatsFile(String path) {
			super(path);
		}

		@Override
		public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
			IDataFile dataFile = super.open();
			loadStats();
			return dataFile;
		}

		@Override
		public synchronized void clear() throws IOException {
			super.clear();
			stats.clear();
		}

		@Override
		public boolean delete() {
			stats.clear();
			return super.delete();
		}

		public FMFStats getStats() {
			// Returns the live object, so callers see later changes.
			return stats;
		}

		private final void setStats(int numSaved, int numEntries) throws IOException {
			stats.numSavedFiles = numSaved;
			stats.numEntries = numEntries;
			saveStats();
		}

		private final void adjustStats(int numSavedAdj, int numEntriesAdj) throws IOException {
			// Adds the deltas and stores the result; callers pass -1, 0 or 1.
			stats.numSavedFiles += numSavedAdj;
			stats.numEntries += numEntriesAdj;
			saveStats();
		}

		private final void loadStats() throws IOException {
			((Buffer) statsBuffer).clear();
			super.get(statsBuffer, 0);
			((Buffer) statsBuffer).flip();
			// A stats file shorter than 8 bytes leaves the missing counts unchanged, which for a
			// fresh object are zero.
			if (statsBuffer.remaining() >= 4) {
				stats.numSavedFiles = statsBuffer.getInt();
			}
			if (statsBuffer.remaining() >= 4) {
				stats.numEntries = statsBuffer.getInt();
			}
		}

		private final void saveStats() throws IOException {
			((Buffer) statsBuffer).clear();
			statsBuffer.putInt(stats.numSavedFiles);
			statsBuffer.putInt(stats.numEntries);
			((Buffer) statsBuffer).flip();
			super.write(statsBuffer, 0);
		}
	}

	public final class FMFStats {

		public int numEntries, numSavedFiles;

		public void clear() {
			numSavedFiles = numEntries = 0;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("FMFStats[");
			buffer.append("numSavedFiles = ").append(numSavedFiles);
			buffer.append(", numEntries = ").append(numEntries);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public static class FileManifestRuntimeException extends DebugRuntimeException {

		private static final long serialVersionUID = 2406006492954603264L;

		public FileManifestRuntimeException(String message, Throwable cause) {
			super(message, cause);
		}

		public FileManifestRuntimeException(String message) {
			super(message);
		}
	}

	public static final class MissingParentException extends Exception {

		private static final long serialVersionUID = -3215254016263504042L;

		private final FileId fileId;
		private final FileId childFileId;

		public MissingParentException(FileId fileId, FileId childFileId, String message) {
			super(message);
			this.fileId = fileId;
			this.childFileId = childFileId;
		}

		public FileId getFileId() {
			return fileId;
		}

		public FileId getChildFileId() {
			return childFileId;
		}
	}

	public static final class InvalidFileIdException extends Exception {
		private static final long serialVersionUID = -250183444946397985L;

		public InvalidFileIdException(String message) {
			super(message);
		}
	}

	/**
	 * An IOException, so callers that catch IOException receive it; the cause is attached with
	 * initCause.
	 */
	public static final class FileManifestEntryRemovedException extends IOException {

		private static final long serialVersionUID = 8443155858820269618L;

		public FileManifestEntryRemovedException(String message, Throwable cause) {
			super(message);
			super.initCause(cause);
		}
	}

	/**
	 * Being an IOException, it is caught by each catch (IOException) in this class; it carries the
	 * parsed fixed portion of the bad record.
	 */
	public static final class CorruptFileManifestException extends IOException { // NOT RuntimeException!

		private static final long serialVersionUID = -3036429895662922452L;

		private final FixedPortion fixedPortion;

		public CorruptFileManifestException(String message, FixedPortion fixedPortion) {
			super(message);
			this.fixedPortion = fixedPortion;
		}

		public FixedPortion getFixedPortion() {
			return fixedPortion;
		}
	}

	/**
	 * fileManifestCleared comes from clear; fileManifestCorrupted comes from a failed validation,
	 * the first bad record in a repair, or an unexpected error while counting or indexing.
	 */
	public interface IFileManifestHandler {
		public void fileManifestCleared();

		public void fileManifestCorrupted();

		/**
		 * This method is called when a bad entry is removed automatically because its file history could not be read.
		 * 
		 * @param fileId The {@link com.renrilin.io.path.FileId} which was removed.
		 */
		public void fileManifestEntryRemoved(FileId fileId);
	}

	public static final class FileManifestEntry {

		/**
		 * position is fixed for the entry's life; secureFileVersion is replaced by
		 * getEntryFromExisting and fileHistoryPointer by saveFileHistory.
		 */
		private final long position;
		private SecureFileVersion secureFileVersion;
		private FileHistoryPointer fileHistoryPointer;

		public FileManifestEntry(long position, SecureFileVersion secureFileVersion, FileHistoryPointer fileHistoryPointer) {
			this.position = position;
			this.secureFileVersion = secureFileVersion;
			this.fileHistoryPointer = fileHistoryPointer;
		}

		public final FileId getFileId() {
			return secureFileVersion.getFileId();
		}

		public final boolean isRemoved() {
			// An entry without history counts as removed.
			return !fileHistoryPointer.hasHistory();
		}

		public final long getPosition() {
			return position;
		}

		public final long getNextEntryPosition() {
			// Records are contiguous, so the next one begins right after this one's path.
			return position + FIXED_PORTION_SIZE + this.getPathLen();
		}

		public final SecureFileVersion getSecureFileVersion() {
			return secureFileVersion;
		}

		public final short getPathLen() {
			// Cast to the two-byte form stored in the record.
			return (short) secureFileVersion.getBackupFile().getEncPathBytes().length;
		}

		public final FileHistoryPointer getFileHistoryPointer() {
			return fileHistoryPointer;
		}

		/**
		 * Used when writing data to a {@link ByteBuffer} before the MD5 checksum is computed for an entry. All possible
		 * information in the entry should be written *except* the file history pointer.
		 */
		public void toChecksumByteBuffer(ByteBuffer buf) {
			toByteBuffer(buf, false);
		}

		/**
		 * Used when writing data to a {@link ByteBuffer} to be stored in the file.
		 */
		public void toEntryByteBuffer(ByteBuffer buf) {
			toByteBuffer(buf, true);
		}

		/**
		 * Used when writing data to a {@link ByteBuffer}.
		 * 
		 * @param writeVariableInfo If true, the file history pointer is written as well. Otherwise, only information used
		 *            for the checksum will be written.
		 */
		private void toByteBuffer(ByteBuffer buf, boolean writeVariableInfo) {
			// The checksum form leaves out the 12 pointer bytes, so its path length and path sit
			// 12 bytes earlier than in the stored layout. The buffer is cleared first and flipped
			// at the end, ready to read or write.
			SecureBackupFile backupFile = secureFileVersion.getBackupFile();
			Version version = secureFileVersion.getVersion();
			FileId fileId = backupFile.getFileId();
			FileId parentFileId = backupFile.getParentFileId();
			byte[] encPathBytes = backupFile.getEncPathBytes();
			((Buffer) buf).clear();
			// fixed portion
			buf.put(fileId.array());
			buf.put(parentFileId.array());
			buf.put(backupFile.getFileType());
			version.toVersionBytes(buf);
			if (writeVariableInfo) {
				// A live record must not be its own parent; getSecureComparePath rejects such a
				// chain when reading.
				assert isRemoved() || !fileId.equals(parentFileId);
				buf.putLong(fileHistoryPointer.getFhPosition());
				buf.putInt(fileHistoryPointer.getFhLength());
			}
			// variable portion:
			buf.putShort((short) encPathBytes.length);
			buf.put(encPathBytes);
			((Buffer) buf).flip();
		}

		@Override
		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileManifestRecord[");
			b.append("position = ").append(position);
			if (isRemoved()) {
				b.append(", REMOVED");
			}
			b.append(", secureFileVersion = ").append(secureFileVersion);
			b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
			b.append("]");
			return b.toString();
		}

		public final String toFMFRecordString(ICipherPair cipher128) {
			StringBuilder buffer = new StringBuilder();
			IFileVersion fileVersion = secureFileVersion;
			// Without a cipher, or when decryption fails, the encrypted form is printed.
			if (cipher128 != null) {
				try {
					fileVersion = secureFileVersion.toFileVersion(cipher128);
				} catch (CryptoException e) {
					DebugException d = new DebugException("Exception decrypting secure file version! " + secureFileVersion + ", " + e, e);
					log.warn(d.getMessage(), d);
				}
			}
			buffer.append(fileVersion.toFMFRecordString());
			buffer.append(",").append(fileHistoryPointer.fhPosition);
			buffer.append(",").append(fileHistoryPointer.fhLength);
			return buffer.toString();
		}
	}

	/**
	 * The fixed-size portion of a manifest entry as read from the file.
	 */
	private final static class FixedPortion implements Serializable {

		private static final long serialVersionUID = 7894020576779233653L;
		private final long entryPosition;
		private final FileId fileId;
		private final FileId parentFileId;
		private final byte fileType;
		private final Version version;
		private final long fhPosition;
		private final int fhLength;
		private final short encPathLen;

		/**
		 * Reads the fields in stored order from the buffer's current position, so the buffer must
		 * sit at the record start, as getFixedByteBufferAtPosition leaves it.
		 */
		public FixedPortion(long entryPosition, ByteBuffer fixedBuf) {
			this.entryPosition = entryPosition;
			fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			fileType = fixedBuf.get();
			version = new Version(fixedBuf);
			fhPosition = fixedBuf.getLong();
			fhLength = fixedBuf.getInt();
			encPathLen = fixedBuf.getShort();
		}

		public boolean isRemoved() {
			// Any history position of -1 or below marks a removed record.
			return fhPosition <= NO_FILE_HISTORY_POS;
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append("FixedPortion[");
			buffer.append("entryPosition = ").append(entryPosition);
			buffer.append(", fileId = ").append(fileId);
			buffer.append(", parentFileId = ").append(parentFileId);
			buffer.append(", fileType = ").append(fileType);
			buffer.append(", version = ").append(version);
			buffer.append(", fhPosition = ").append(fhPosition);
			buffer.append(", fhLength = ").append(fhLength);
			buffer.append(", encPathLen = ").append(encPathLen);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {

		/**
		 * Offset of the next record to read; starts at zero.
		 */
		private long position;
		private boolean includeRemoved;
		/**
		 * Entry found by the last hasNext call.
		 */
		private FileManifestEntry entry;

		public FileManifestEntryIterator(boolean includeRemoved) {
			this.includeRemoved = includeRemoved;
		}

		public final boolean hasNext() throws IOException {
			synchronized (FileManifest.this) {
				// hasNext both finds and consumes the next entry, so it must be called exactly
				// once before each next: a second hasNext skips the entry the first one found.
				// getDataSize is read on each pass, so records appended during iteration are
				// reached.
				entry = null;
				try {
					while (entry == null && position < getDataSize()) {
						entry = getEntryAtPosition(position);
						this.position = entry.getNextEntryPosition();
						if (!includeRemoved && entry.isRemoved()) {
							entry = null;
						}
					}
				} catch (IOException e) {
					entry = null;
					throw e;
				}
				return entry != null;
			}
		}

		public final FileManifestEntry next() {
			synchronized (FileManifest.this) {
				return entry;
			}
		}

		public final void remove() {
			throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! " + FileManifest.this);
		}
	}

	public final class FileIdIterator implements IOIterator<FileId> {

		private final IOIterator<ByteArray> keyIter;

		public FileIdIterator(IOIterator<ByteArray> keyIter) {
			this.keyIter = keyIter;
		}

		public final boolean hasNext() throws IOException {
			synchronized (FileManifest.this) {
				return keyIter.hasNext();
			}
		}

		public final FileId next() throws IOException {
			synchronized (FileManifest.this) {
				ByteArray key = keyIter.next();
				// Index keys are the 16-byte file ids.
				return new FileId(key.array());
			}
		}

		public final void remove() throws IOException {
			throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
		}
	}

	/**
	 * Points to the file history of an entry in the history data file. A position of {@link #NO_FILE_HISTORY_POS}
	 * means the entry has no history.
	 */
	public static final class FileHistoryPointer {

		/**
		 * Defaults to no history; only the three-argument constructor sets a position.
		 */
		private long fhPosition = NO_FILE_HISTORY_POS;
		private final FileId fileId;
		private final int fhLength;

		public FileHistoryPointer(FileId fileId) {
			this.fileId = fileId;
			fhLength = 0;
		}

		public FileHistoryPointer(FileId fileId, long fhPosition, int fhLength) {
			this.fileId = fileId;
			this.fhPosition = fhPosition;
			this.fhLength = fhLength;
		}

		public final FileId getFileId() {
			return fileId;
		}

		public final boolean hasHistory() {
			return fhPosition > NO_FILE_HISTORY_POS;
		}

		public final long getFhPosition() {
			return fhPosition;
		}

		public final int getFhLength() {
			return fhLength;
		}

		@Override
		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FHP[");
			b.append("fileId = ").append(fileId);
			b.append(", fhPosition = ").append(fhPosition);
			b.append(", fhLength = ").append(fhLength);
			b.append("]");
			return b.toString();
		}
	}
}
