/*
 * Pairs a block manifest with a separate data file: payload bytes are appended to the data file,
 * and the manifest keeps the records that point at them. A write goes through addBackupData first,
 * which appends the buffer and stamps its data-file position on the record before the manifest
 * stores it. A read looks the record up in the manifest and then pulls its length in bytes from
 * the stored position. open must succeed before use; it opens the manifest first and closes it
 * again if the data file fails to open. Most other calls go to the manifest alone, and compaction
 * and compact info throw UnsupportedOperationException.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockArchiveCompactInfo;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Block archive implementation for version 1 archives. This implementation provides a wrapper for {@link BlockManifestVersion1} and {@link DataFile} objects.
 */
public final class BlockArchiveVersion1 implements IBlockArchive, IBlockManifestVersion1 {

	private static final Logger log = Logger.getLogger(BlockArchiveVersion1.class.getName());

	/**
	 * Holds the block records; the path, lock, checksum, verify and truncation calls use only this
	 * file.
	 */
	private final BlockManifestVersion1 blockManifest;
	/**
	 * Holds the raw payload bytes, addressed by the position stored in each record.
	 */
	private final DataFile blockDataFile;

	/**
	 * Only builds the two file objects; nothing is opened until open() is called.
	 */
	public BlockArchiveVersion1(String blockManifestPath, String blockDataFilePath) {
		blockManifest = new BlockManifestVersion1(blockManifestPath);
		blockDataFile = new DataFile(blockDataFilePath);
	}

	@Override
	public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
		blockManifest.setModifiedHandler(handler);
	}

	/**
	 * Returns the manifest as the open handle. If opening the data file throws, the finally block
	 * closes the manifest again so the archive is not left half open.
	 */
	@Override
	public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		DataFile.open(blockManifest);
		boolean dataFileOpened = false;
		try {
			DataFile.open(blockDataFile);
			dataFileOpened = true;
		}
		finally {
			if (!dataFileOpened) {
				DataFile.close(blockManifest);
			}
		}
		return blockManifest;
	}

	@Override
	public final void close() {
		DataFile.close(blockManifest);
		DataFile.close(blockDataFile);
	}

	@Override
	public final void clear() throws IOException {
		blockManifest.clear();
		blockDataFile.clear();
	}

	@Override
	public void checkOpen() throws DataFileClosedException {
		blockManifest.checkOpen();
	}

	/**
	 * Short-circuits: when the manifest delete fails, the data file is not attempted, so a false
	 * result can leave either file behind.
	 */
	@Override
	public final boolean delete() {
		return blockManifest.delete() && blockDataFile.delete();
	}

	@Override
	public final boolean exists() {
		return blockManifest.exists() && blockDataFile.exists();
	}

	@Override
	public final File getPath() {
		return blockManifest.getPath();
	}

	/**
	 * The sum of both files' on-disk sizes, read through their paths.
	 */
	@Override
	public final long length() {
		return blockManifest.getPath().length() + blockDataFile.getPath().length();
	}

	@Override
	public final boolean canWrite() {
		return blockManifest.getPath().canWrite();
	}

	@Override
	public void reset() throws IOException {
		blockManifest.reset();
	}

	@Override
	public final void truncateRecords(long numberToRemove) throws IOException {
		blockManifest.truncateRecords(numberToRemove);
	}

	@Override
	public void truncateAfterBlockNumber(long blockNumber) throws IOException {
		blockManifest.truncateAfterBlockNumber(blockNumber);
	}

	/**
	 * Truncation here touches only the manifest; the data file shrinks only through
	 * truncateBlockDataFile, so callers must keep the two in step themselves.
	 */
	public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
		blockManifest.truncateFromBlockNumber(blockNumber);
	}

	public void truncateBlockDataFile(long size) throws IOException {
		blockDataFile.truncate(size);
	}

	@Override
	public long getBlockDataFileLength() {
		return blockDataFile.length();
	}

	@Override
	public final long getBlockDataFileSize() {
		return blockDataFile.getContentsSize();
	}

	@Override
	public final boolean isLocked() {
		return blockManifest.isLocked();
	}

	/**
	 * The record must also be a BackupData, or the cast throws ClassCastException before anything
	 * is written. The data is written first so the manifest stores a record that already carries
	 * its data-file position.
	 */
	@Override
	public void addBlockRecord(final BlockRecord blockRecord) throws IOException {
		addBackupData((BackupData) blockRecord);
		blockManifest.addBlockRecord(blockRecord);
	}

	@Override
	public void addExistingBlockRecord(final BlockRecord blockRecord) throws IOException {
		addBackupData((BackupData) blockRecord);
		blockManifest.addExistingBlockRecord(blockRecord);
	}

	/**
	 * Appends the record's payload to the end of the data file and stores that offset on the
	 * record; the manifest write comes afterwards, in the caller.
	 */
	private void addBackupData(final BackupData backupData) throws IOException {
		// write the backup data to the block data file
		ByteBuffer dataBuffer = backupData.getDataBuffer();

		// now verify match
		int rem = dataBuffer.remaining();
		// The declared length must equal the buffer's remaining bytes, so the stored length
		// matches what is written. Example: a length of 4096 with 4000 bytes remaining throws
		// before any write.
		if (backupData.getBackupLength() != rem) {
			throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining!! backupData=" + backupData);
		}

		DataFile bdf = blockDataFile;
		// Appends at the current data size; with 8192 bytes already stored, a 4096-byte block is
		// written at offset 8192, and that offset is recorded.
		long bdfPosition = bdf.getDataSize();
		bdf.write(dataBuffer, bdfPosition);
		// Set only after the write returns, so a failed write leaves the record's position
		// unchanged.
		backupData.setBdfPosition(bdfPosition);
	}

	@Override
	public final boolean containsBlock(long blockNumber) throws IOException {
		return blockManifest.containsBlock(blockNumber);
	}

	@Override
	public byte[] generateChecksum() throws IOException {
		return blockManifest.generateChecksum();
	}

	@Override
	public void populateChecksum(final MD5 md5) throws IOException {
		blockManifest.populateChecksum(md5);
	}

	@Override
	public final void dumpBMF(long timestamp) throws IOException {
		blockManifest.dumpBMF(timestamp);
	}

	@Override
	public final void dumpBMF(String ext) throws IOException {
		blockManifest.dumpBMF(ext);
	}

	@Override
	public final void dumpHeader(Logger log, OutputStream out) throws IOException {
		blockManifest.dumpHeader(log, out);
	}

	@Override
	public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
		return blockManifest.getBlockRecordIndex(blockNum);
	}

	@Override
	public BlockRecord getBlockRecord(long blockNum) throws IOException {
		return getBackupBlock(blockNum);
	}

	@Override
	public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		return getBackupBlockForRecordNum(recordNum);
	}

	@Override
	public final BackupBlock getBackupBlock(long blockNum) throws IOException {
		return blockManifest.getBackupBlock(blockNum);
	}

	@Override
	public final BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
		return blockManifest.getBackupBlockForRecordNum(recordNum);
	}

	@Override
	public final long getLastBlockNum() throws IOException {
		return blockManifest.getLastBlockNum();
	}

	@Override
	public long getNextBlockNum() throws IOException {
		return blockManifest.getNextBlockNum();
	}

	@Override
	public long getNumSlots() {
		return blockManifest.getNumSlots();
	}

	@Override
	public final long getNumRecords() {
		return blockManifest.getNumRecords();
	}

	@Override
	public final byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
		return blockManifest.getSourceBlocks(startRecordNum, numRecords);
	}

	@Override
	public final long getTotalBackupLength() throws IOException {
		return blockManifest.getTotalBackupLength();
	}

	@Override
	public long getNumberOfNonRemovedRecords() throws IOException {
		return blockManifest.getNumberOfNonRemovedRecords();
	}

	/**
	 * Always throws UnsupportedOperationException.
	 */
	@Override
	public BlockArchiveCompactInfo getCompactInfo() throws IOException {
		throw new UnsupportedOperationException("BlockArchiveVersion1.getCompactInfo() is NOT SUPPORTED!");
	}

	@Override
	public final boolean removeBlock(long blockNumber) throws IOException {
		return blockManifest.removeBlock(blockNumber);
	}

	@Override
	public boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
		return blockManifest.removeBlockForRecordNumber(recordNumber);
	}

	/**
	 * A deep check runs the shared verifier over this whole archive, data file included; otherwise
	 * only the manifest checks itself.
	 */
	@Override
	public final long verify(boolean deep, ProgressControl control) throws IOException {
		return deep ? BlockManifestVerify.verify(this, control) : this.blockManifest.verify(deep, control);
	}

	/**
	 * Returns null when the manifest has no block for that number.
	 */
	@Override
	public final BackupData getBackupData(long blockNumber) throws IOException {
		BackupData backupData = null;
		final BackupBlock backupBlock = blockManifest.getBackupBlock(blockNumber);
		if (backupBlock != null) {
			backupData = getBackupData(backupBlock);
		}
		return backupData;
	}

	@Override
	public final BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
		// get the backup record from the manifest
		BackupBlock backupBlock = blockManifest.getBackupBlockForRecordNum(recordNumber);
		return getBackupData(backupBlock);
	}

	/**
	 * Reading can change the archive: a block whose length is out of range is marked removed in
	 * the manifest and returned as a removed placeholder, so later reads of it take the removed
	 * branch.
	 */
	private BackupData getBackupData(final BackupBlock backupBlock) throws IOException {
		BackupData backupData;
		// Removed blocks come back as a placeholder without touching the data file.
		if (backupBlock.isRemoved()) {
			backupData = BackupData.newRemovedBlock(backupBlock.getBlockNumber());
		}
		else {
			// The accepted range is 1 through 5242880 (5 × 1024 × 1024) bytes; a length of 0 or
			// 6000000 takes the corrupt-block path.
			int backupLength = backupBlock.getBackupLength();
			// valid lengths are 1 byte up to 5 MB
			if (backupLength >= 1 && backupLength <= 5242880) {
				// retrieve the raw backup data
				byte[] blockBytes = blockDataFile.getBytes(backupBlock.getBackupLength(), backupBlock.getBdfPosition());
				backupData = new BackupData(backupBlock, ByteBuffer.wrap(blockBytes));
			}
			else {
				// The exception is built only to carry a stack trace into the warning, and only
				// when warnings are enabled.
				if (log.isWarnEnabled()) {
					DebugException debugException = new DebugException("BlockArchiveVersion1.getBackupData(): INVALID BLOCK LENGTH! backupLength=" + backupLength + ", block=" + backupBlock + ", " + this);
					log.warn(debugException.getMessage(), debugException);
				}
				// this is a corrupt block, mark it removed and map it to dummy
				blockManifest.removeBlock(backupBlock.getBlockNumber());
				backupData = BackupData.newRemovedBlock(backupBlock.getBlockNumber());
			}
		}
		return backupData;
	}

	public long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
		return blockManifest.getNumRecordsAtEndForLength(backupDataLength);
	}

	/**
	 * Always throws UnsupportedOperationException; the message points callers to
	 * MultiBlockArchive.compact().
	 */
	@Override
	public void compact(final CompactBlocksRule pruneRule, final IBlockValidator validator, final CompactStats stats, final ProgressControl control) throws ControlException, IOException {
		throw new UnsupportedOperationException("BlockArchiveVersion1.compact() is NOT SUPPORTED! See MultiBlockArchive.compact()");
	}

	@Override
	public void markAsKeep(final long recordNum, final byte keepValue) throws IOException {
		blockManifest.markAsKeep(recordNum, keepValue);
	}

	@Override
	public long removeReductionBlocks(final byte keepBlockFrom, final ProgressControl control) throws IOException {
		return blockManifest.removeReductionBlocks(keepBlockFrom, control);
	}

	@Override
	public void writeBlockRecordForRecordNumber(final BlockRecord record, final long recordNum) throws IOException {
		blockManifest.writeBlockRecordForRecordNumber(record, recordNum);
	}

	/**
	 * Shows both wrapped files through their own toString output.
	 */
	@Override
	public final String toString() {
		StringBuilder buffer = new StringBuilder();

		buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");

		buffer.append("blockManifest = ").append(blockManifest);
		buffer.append(", blockDataFile = ").append(blockDataFile);
		buffer.append("]");

		return buffer.toString();
	}
}
