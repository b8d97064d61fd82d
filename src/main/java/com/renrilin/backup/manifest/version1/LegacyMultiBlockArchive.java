package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Legacy support for MultiBlockArchive. Combines the records of a {@link BlockArchiveVersion1} with those of this
 * {@link MultiBlockArchive}, and can migrate the legacy records into this archive.
 */
public final class LegacyMultiBlockArchive extends MultiBlockArchive {

  /**
   * Every block-number lookup routes below getInitialBlockNumber() to the legacy archive and the
   * rest to this one. Every record-number lookup treats the legacy records as numbers 0 to
   * numLegacy-1 and this archive's records as starting after them.
   */
  private final static Logger log = Logger.getLogger(LegacyMultiBlockArchive.class.getName());

  private BlockArchiveVersion1 version1;

  /**
   * version1 may be null; every method here then behaves like the plain MultiBlockArchive.
   */
  public LegacyMultiBlockArchive(String parentPath, BlockArchiveVersion1 version1, long id) {
    super(parentPath, id);
    this.version1 = version1;
  }

  @Override
  public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
    super.setModifiedHandler(handler);
    if (version1 != null) {
      version1.setModifiedHandler(handler);
    }
  }

  @Override
  public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    // This archive is opened first so its initial block number is known before the legacy archive
    // is checked against it.
    super.open();

    if (version1 != null) {
      DataFile.open(version1);

      // Special case where we initialize a brand new source block archive
      // and informed it that it starts at the last block number of previous
      if ((super._getNumRecords() == 0) && (version1.getNumRecords() > 0)) {
        long nextBlockNum = version1.getNextBlockNum();
        if (super.getInitialBlockNumber() < nextBlockNum) {
          super.resetInitialPointer(nextBlockNum);
        }
      }

      // Runs on every open, so the ranges are checked again even when this archive already had
      // records.
      confirmLegacyRecords();
    }

    return this;
  }

  /**
   * Keeps the legacy block numbers below this archive's first block number, because a block number
   * routes to only one of the two archives.
   */
  private final void confirmLegacyRecords() throws IOException {
    long initialBlockNumber = super.getInitialBlockNumber();
    long legacyLastBlockNum = version1.getLastBlockNum();

    // The legacy blocks should never overlay the first initial silo block!!!
    // Physical block number pointers should NEVER share space, this would make them non-unique!
    //
    if (legacyLastBlockNum >= initialBlockNumber) {
      log.warn("Legacy blocks OVERLAY the first initial silo block, truncate legacy! initialBlockNumber="
          + initialBlockNumber + ", legacyLastBlockNum=" + legacyLastBlockNum + ", " + this);
      // Drops the legacy blocks from initialBlockNumber on, so this archive's blocks win.
      version1.truncateFromBlockNumber(initialBlockNumber);
    }
  }

  @Override
  public final void close() {
    super.close();
    DataFile.close(version1);
  }

  @Override
  public final void clear() throws IOException {
    super.clear();
    if (version1 != null) {
      version1.clear();
    }
  }

  @Override
  public void checkOpen() throws DataFileClosedException {
    super.checkOpen();
    if (version1 != null) {
      version1.checkOpen();
    }
  }

  @Override
  public final boolean delete() {
    // Short-circuits: if this archive fails to delete, the legacy archive is not deleted either.
    return (super.delete() && ((version1 == null) || version1.delete()));
  }

  @Override
  public final boolean exists() {
    // True only when both archives exist. isLocked below follows the same rule.
    return (super.exists() && ((version1 == null) || version1.exists()));
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    if (version1 != null) {
      version1.reset();
    }
  }

  @Override
  public final long length() {
    long length = super.length();
    return ((version1 != null ? version1.length() : 0) + length);
  }

  @Override
  public synchronized void truncateRecords(long numberToRemove) throws IOException {
    // Record counts cannot be cut across the two archives, so only truncation by block number is
    // offered.
    throw new UnsupportedOperationException("truncateRecords() NOT SUPPORTED! " + this);
  }

  /**
   * Truncate everything past the given blockNumber, in the legacy archive as well as in this one.
   */
  @Override
  public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
    // Only truncate legacy blocks if still in the OLD range.
    if (version1 != null) {

      // Param blockNumber is inclusive.
      long oldLast = version1.getLastBlockNum();
      // The legacy archive is left alone when the cut point lies past its last block. This archive
      // is always truncated.
      if (blockNumber <= oldLast) {
        version1.truncateAfterBlockNumber(blockNumber);
      }
    }
    super.truncateAfterBlockNumber(blockNumber);
  }

  @Override
  public long getBlockDataFileLength() {
    long blockDataFileLength = super.getBlockDataFileLength();
    return ((version1 != null ? version1.getBlockDataFileLength() : 0) + blockDataFileLength);
  }

  @Override
  public final long getBlockDataFileSize() throws IOException {
    return (super.getBlockDataFileSize() + getLegacyBlockDataFileSizeOnly());
  }

  /**
   * Legacy BlockDataFile only.
   */
  public final long getLegacyBlockDataFileSizeOnly() {
    return ((version1 != null) ? version1.getBlockDataFileSize() : 0);
  }

  @Override
  public final boolean isLocked() {
    return (super.isLocked() && ((version1 == null) || version1.isLocked()));
  }

  /**
   * Has the given blockNumber !
   */
  @Override
  public final synchronized boolean containsBlock(long blockNumber) throws IOException {

    // Returns false when the block is older than this archive and there is no legacy archive.
    return (blockNumber >= getInitialBlockNumber()) ? super.containsBlock(blockNumber) : (version1 != null) ? version1
        .containsBlock(blockNumber) : false;
  }

  @Override
  public final synchronized byte[] generateChecksum() throws IOException {
    MD5 md5 = new MD5();
    populateChecksum(md5);
    return md5.getValue();
  }

  @Override
  public final synchronized void populateChecksum(MD5 md5) throws IOException {
    // The order matters: the legacy records are hashed before this archive's, so reordering these
    // calls changes the checksum.
    if (version1 != null) {
      version1.populateChecksum(md5);
    }
    super.populateChecksum(md5);
  }

  @Override
  public final void dumpBMF(long timestamp) throws IOException {
    if (version1 != null) {
      version1.dumpBMF(timestamp);
    }
    super.dumpBMF(timestamp);
  }

  @Override
  public final void dumpBMF(String ext) throws IOException {
    if (version1 != null) {
      version1.dumpBMF(ext);
    }
    super.dumpBMF(ext);
  }

  @Override
  public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
    return (blockNumber >= getInitialBlockNumber()) ? super.getBlockRecordIndex(blockNumber) : (version1 != null) ? version1
        .getBlockRecordIndex(blockNumber) : null;
  }

  @Override
  public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
    // Both record getters hand back the full BackupBlock, so they use the same legacy/new routing.
    return getBackupBlock(blockNum);
  }

  @Override
  public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
    return getBackupBlockForRecordNum(recordNum);
  }

  @Override
  public final synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
    return (blockNumber >= getInitialBlockNumber()) ? super.getBackupBlock(blockNumber) : (version1 != null) ? version1
        .getBackupBlock(blockNumber) : null;
  }

  @Override
  public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
    long numOldRecords = 0;
    if (version1 != null) {
      numOldRecords = version1.getNumRecords();
    }
    // version1 is only touched when numOldRecords > 0, which needs a non-null version1. For
    // example, with 10 legacy records, record 12 is record 2 of this archive.
    return (recordNum < numOldRecords) ? version1.getBackupBlockForRecordNum(recordNum)
        : super.getBackupBlockForRecordNum(recordNum - numOldRecords);
  }

  @Override
  public final synchronized long getLastBlockNum() throws IOException {
    // Hasn't been seeded yet.
    return ((version1 != null) && (super.getNumRecords() <= 0)) ? version1.getLastBlockNum() : super.getLastBlockNum();
  }

  @Override
  public final synchronized long getNextBlockNum() throws IOException {
    // Hasn't been seeded yet.
    return ((version1 != null) && (super.getNumRecords() <= 0)) ? version1.getNextBlockNum() : super.getNextBlockNum();
  }

  @Override
  public final synchronized long getNumRecords() throws IOException {
    // Total records span both archives, matching the record numbering of the getters.
    return ((version1 != null) ? version1.getNumRecords() : 0) + super.getNumRecords();
  }

  public final synchronized long getNumLegacyRecords() {
    return ((version1 != null) ? version1.getNumRecords() : 0);
  }

  /**
   * Gets the source blocks for the requested records. Records that span the legacy and the new archive are combined
   * into one array.
   */
  @Override
  public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
    long numOldRecords = 0;
    if (version1 != null) {
      numOldRecords = version1.getNumRecords();
    }

    byte[] sourceBlocks = null;
    if (startRecordNum < numOldRecords) {
      // The long difference can wrap when cast to int. If it turns negative, it is clamped so the
      // whole request is served from the legacy archive.
      int numRemainginInOld = (int) (numOldRecords - startRecordNum);
      if (numRemainginInOld < 0) {
        log.warn("Negative num renaming after cast - startRecordNum=" + startRecordNum + ", numRecords=" + numRecords
            + ", " + this);
        numRemainginInOld = Integer.MAX_VALUE;
      }

      if (numRemainginInOld >= numRecords) {
        sourceBlocks = version1.getSourceBlocks(startRecordNum, numRecords); // return what is asked
      } else {

        // Get the sizes and combine them
        byte[] fromOld = version1.getSourceBlocks(startRecordNum, numRemainginInOld);
        int numLeft = numRecords - numRemainginInOld;
        byte[] fromNew = super.getSourceBlocks(startRecordNum - numOldRecords + numRemainginInOld, numLeft);

        // Allocate the exact size and add into the unified source blocks to return.
        ByteBuffer buf = ByteBuffer.allocate(fromOld.length + fromNew.length);
        ((Buffer) buf.put(fromOld).put(fromNew)).flip();
        // The buffer is allocated to the exact combined size, so the backing array holds only the
        // joined blocks.
        sourceBlocks = buf.array();
      }
    } else {
      sourceBlocks = super.getSourceBlocks(startRecordNum - numOldRecords, numRecords);
    }
    return sourceBlocks;
  }

  @Override
  public final long getTotalBackupLength() throws IOException {
    return ((version1 != null ? version1.getTotalBackupLength() : 0) + super.getTotalBackupLength());
  }

  @Override
  public long getNumberOfNonRemovedRecords() throws IOException {
    return ((version1 != null ? version1.getNumberOfNonRemovedRecords() : 0) + super.getNumberOfNonRemovedRecords());
  }

  @Override
  public final synchronized boolean removeBlock(long blockNumber) throws IOException {
    long initialBlockNumber = super.getInitialBlockNumber();
    return (blockNumber >= initialBlockNumber) ? super.removeBlock(blockNumber) : (version1 != null) ? version1
        .removeBlock(blockNumber) : false;
  }

  @Override
  public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
    long numOldRecords = 0;
    if (version1 != null) {
      numOldRecords = version1.getNumRecords();
    }
    return (recordNumber < numOldRecords) ? version1.removeBlockForRecordNumber(recordNumber) : super
        .removeBlockForRecordNumber(recordNumber - numOldRecords);
  }

  @Override
  public final synchronized long verify(boolean deep, ProgressControl control) throws IOException {
    // Returns the total number of records removed by both verifications.
    long legacyRemoved = (version1 != null ? version1.verify(deep, control) : 0);
    long numRemoved = super.verify(deep, control);

    return (legacyRemoved + numRemoved);
  }

  @Override
  public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
    return (blockNumber >= getInitialBlockNumber()) ? super.getBackupData(blockNumber) : (version1 != null) ? version1
        .getBackupData(blockNumber) : null;

  }

  @Override
  public final synchronized BackupData getBackupDataForRecordNumber(long recordNum) throws IOException {
    long numOldRecords = 0;
    if (version1 != null) {
      numOldRecords = version1.getNumRecords();
    }
    return (recordNum < numOldRecords) ? version1.getBackupDataForRecordNumber(recordNum) : super
        .getBackupDataForRecordNumber(recordNum - numOldRecords);
  }

  @Override
  public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {

    // blockNumber is BEFORE the current range of silo blocks, so must be in the legacy archive.
    if (blockNumber >= getInitialBlockNumber()) {
      super.markAsKeep(blockNumber, keepState);
    } else if (version1 != null) {
      version1.markAsKeep(blockNumber, keepState);
    }
  }

  @Override
  public synchronized long removeReductionBlocks(byte blockReductionKeepState, ProgressControl control)
      throws IOException {

    // Returns the sum of the blocks removed from both archives.
    return ((version1 != null ? version1.removeReductionBlocks(blockReductionKeepState, control) : 0) + super
        .removeReductionBlocks(blockReductionKeepState, control));
  }

  /**
   * Migrates the records of the legacy archive into this archive, batch by batch from the end of the legacy archive,
   * and deletes the legacy archive once it is empty.
   */
  public final synchronized void migrateVersion1(CompactStats stats, ProgressControl control) throws ControlException,
      IOException {

    log.info("MIGRATEV1:: START " + this);
    Stopwatch overallSw = new Stopwatch();

    // Each batch is copied into a temp archive, made permanent, and only then cut from the legacy
    // archive. A failure after the copy leaves the batch in both, and the resume path below
    // handles that.
    if (version1 != null) {
      // Just to make sure we don't overstep any pointers in the legacy archive
      confirmLegacyRecords();

      // Do all of the migrate work in batches of maxBlockDataFileSize
      // We are destructively building up the MultiBlockArchive from the legacy BlockArchiveVersion1.
      int batchCount = 0;
      while (true) {
        long totalNumRecords = version1.getNumRecords();
        if (totalNumRecords <= 0) {

          // OK, we have completed the migrate, either already migrated the data,
          // or the works been done on a previous pass.
          break;
        }

        batchCount++;
        // ControlException from check() stops the migrate between batches or records. Every
        // finished batch stays migrated.
        control.check();

        log.info("MIGRATEV1: BATCH: batchCount=" + batchCount + ", totalNumRecords=" + totalNumRecords + ", " + this);
        Stopwatch st = new Stopwatch();

        /**
         * Find the last batch from the legacy archive, sized by maxBlockDataFileSize.
         */
        long totalBytes = version1.getBlockDataFileSize();
        long numBytesMigrated = 0;
        long numRecordsToMigrate = version1.getNumRecordsAtEndForLength(maxBlockDataFileSize);
        // The batch is taken from the end of the legacy archive. For example, with 100 records of
        // which the last 30 fit in maxBlockDataFileSize, records 70 to 99 are migrated.
        long startAtRecord = (totalNumRecords - numRecordsToMigrate);

        /**
         * Select the block number and bdf position of the first not removed record in the batch.
         */
        long blockNumber = -1;
        long bdfPosition = -1;
        for (long i = startAtRecord; i < totalNumRecords; i++) {
          control.check();
          BackupBlock block = version1.getBackupBlockForRecordNum(i);
          if (!block.isRemoved() && (block.getBlockNumber() > -1) && (block.getBdfPosition() > -1)) {
            blockNumber = block.getBlockNumber();
            bdfPosition = block.getBdfPosition();
            break;
          }
        }

        log.info("MIGRATEV1:: BATCH: batchCount=" + batchCount + ", totalNumRecords=" + totalNumRecords
            + ", numRecordsToMigrate=" + numRecordsToMigrate + ", startAtRecord=" + startAtRecord + ", blockNumber="
            + blockNumber + ", backupPosition=" + bdfPosition + ", " + this);

        MultiBlockArchive tmp = new MultiBlockArchive(getPath().getPath(), true, getId());
        try {
          tmp.open();

          long existingInitialBlockNum = tmp.getInitialBlockNumber();
          long existingLastBlockNum = -1;
          // A temp archive left with records that start at the same block number comes from an
          // interrupted run of this batch, so it is kept and extended.
          boolean resumeInTemp = (tmp.getNumRecords() > 0) && (blockNumber == existingInitialBlockNum);

          // Could be previous migrate run that was incomplete...
          if (resumeInTemp) {
            existingLastBlockNum = tmp.getLastBlockNum();

            log.info("MIGRATEV1:: Existing temp archive, resuming after existingLastBlockNum=" + existingLastBlockNum
                + ", existingInitialBlockNum=" + existingInitialBlockNum + ", tmp=" + tmp);
            tmp.logPointers();

          } else {
            tmp.clear();
            // Otherwise the temp archive starts over at the batch's first block number.
            tmp.resetInitialPointer(blockNumber);
          }

          long numSaved = 0;
          for (long i = startAtRecord; i < totalNumRecords; i++) {
            control.increment();
            control.check();

            BackupBlock block;
            if (resumeInTemp) {
              // While skipping records already in the temp archive, only the record is read and
              // its data is not loaded.
              block = version1.getBackupBlockForRecordNum(i);
            } else {
              block = version1.getBackupDataForRecordNumber(i);
            }

            if (!block.isRemoved()) {

              if (resumeInTemp) {
                // The block at existingLastBlockNum is already in the temp archive, so only the
                // blocks after it are added.
                if (block.getBlockNumber() >= existingLastBlockNum) {
                  log.info("MIGRATEV1:: Found resume point " + block + ", " + this);
                  resumeInTemp = false;
                }
              } else {
                tmp.addExistingBlockRecord(block);
              }

              numSaved++;
              numBytesMigrated += block.getBackupLength();
            }
          }

          // The temp MultiBlockArchive needs to close fd's and top level directory.
          tmp.close();

          // Make the migrated batch permanent, then remove the migrated records from the legacy archive.
          if (tmp.makeFoldersPermanent()) {
            tmp.delete();
          } else {
            tmp.delete();
            throw new BlockManifestRuntimeException("MIGRATEV1:: FAILED to rename temp migrate archive."
                + "  Deleted tmp=" + tmp + "; " + this);
          }

          log.info("MIGRATEV1:: Truncating legacy BMF - numRecordsToMigrate=" + numRecordsToMigrate + "; " + this);
          // Removes the migrated batch from the end of the legacy BMF.
          version1.truncateRecords(numRecordsToMigrate);

          // Note: If all the bytes have been removed, or all remaining block records have been removed, then
          // truncating to the bdfPosition wouldn't kill any of the ~bdf.
          if ((bdfPosition == -1) && (version1.getNumRecords() == 0)) {
            log.info("MIGRATEV1:: All remaining records to migrate were removed. Truncating ~bdf to 0. " + this);
            bdfPosition = 0;
          }
          log.info("MIGRATEV1:: Truncating legacy BDF - bdfPosition=" + bdfPosition + "; " + this);
          // Cuts the legacy data file at the batch's first stored block, which drops the migrated
          // bytes.
          version1.truncateBlockDataFile(bdfPosition);
          // Lets this archive pick up the folders just made permanent.
          super.reloadPointers();

          log.info("MIGRATEV1:: SUCCESS! BATCH: batchCount=" + batchCount + ", time(ms)=" + st.stop() + ", numSaved="
              + numSaved + "; " + this);

          stats.appendNumBlocksToCompact(numRecordsToMigrate);
          stats.appendNumBlocksCompleted(numRecordsToMigrate);

          // Overestimating to consider that all records in source BMF/BDF are being removed.
          long numBytesRemoved = (totalBytes - bdfPosition - numBytesMigrated);
          stats.appendBytesRemoved(numBytesRemoved);

          long numTruncated = verifyPointers(control);
          if (numTruncated > 0) {
            // A DebugException is created only so the warning carries a stack trace.
            Exception debugException = new DebugException("MIGRATEV1:: INVALID POINTERS! numTruncated="
                + numTruncated + "; " + this);
            log.warn(debugException.getMessage(), debugException);
          }

        } finally {
          // Also runs when the batch throws, so the temp archive's locks and files are released.
          // The earlier close() makes this a second close on the success path.
          tmp.close(); // Unlock and close any open.
        }
      }

      // If we are done, then kill off version1...
      if (version1.getNumRecords() == 0) {
        log.info("MIGRATEV1:: Deleting BlockArchiveVersion1... " + this);
        // Once version1 is null, all routing goes to this archive alone and the migrate becomes a
        // no-op.
        version1.delete();
        version1 = null;
      }

      log.debug("MIGRATEV1:: DONE time(ms)=" + overallSw.stop() + " BATCH: batchCount=" + batchCount + "; " + this);

    } else {
      log.info("MIGRATEV1: Version1 BA is NULL, skipping migrate v1. " + this);
    }
  }

  @Override
  public final String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("LegacyBlockArchive[");
    buffer.append("version1 = ").append(version1);
    buffer.append(super.toString());
    buffer.append("]");
    return buffer.toString();
  }

}
