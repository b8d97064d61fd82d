/*
 * Pairs a block manifest, which holds the block records, with a block data file, which holds the
 * block bytes, kept as two files named cpbmf and cpbdf under one directory, and presents them as
 * one archive. Most calls pass straight to the manifest. Reads by block or record number look the
 * record up in the manifest and then read its bytes from the data file at that record's position.
 * When that read throws BadBlockException, the block is logged and removed from the manifest.
 * Compaction walks the records in order, shifting live blocks down into holes, then truncates the
 * data file; the nested rule classes decide whether it runs.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileLockException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * BlockArchive is responsible for combining a block manifest and data file to represent a single archive of
 * blocks. Archives can be closed, reopened, add more blocks, get blocks, store blocks, etc like a normal manifest and
 * data file.
 */
public final class BlockArchive implements IBlockArchive {

    private static final Logger log = Logger.getLogger(BlockArchive.class.getName());

    /**
     * Directory that holds both files; delete() also removes it once it is empty.
     */
    private final File parentPath;
    private final BlockManifest blockManifest;
    private final BlockDataFile blockDataFile;

    /**
     * Only builds the two file objects from the directory path; nothing is opened or created here,
     * so open() must be called before any read or write.
     */
    public BlockArchive(String parentPath, long initialBlockNumber) {
        this.parentPath = new File(parentPath);
        String blockManifestPath = parentPath + "/cpbmf";
        String blockDataFilePath = parentPath + "/cpbdf";
        this.blockManifest = new BlockManifest(blockManifestPath, initialBlockNumber);
        this.blockDataFile = new BlockDataFile(blockDataFilePath);
    }

    @Override
    public final void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        blockManifest.setModifiedHandler(handler);
    }

    @Override
    public final IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        DataFile.open(blockManifest);
        boolean dataFileOpened = false;
        try {
            DataFile.open(blockDataFile);
            dataFileOpened = true;
        } finally {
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
        blockManifest.checkOpen(); // Also check data file
        blockDataFile.checkOpen();
    }

    @Override
    public final boolean delete() {
        boolean filesDeleted;
        if (blockManifest.delete() && blockDataFile.delete()) {
            filesDeleted = true;
        } else {
            filesDeleted = false;
        }
        // Only an empty directory is removed. If a file still remains, the directory is left in
        // place and the result stays as the file deletions set it.
        if (FileUtility.isEmptyDirectory(parentPath)) {
            if (parentPath.delete() && filesDeleted) {
                filesDeleted = true;
            } else {
                filesDeleted = false;
            }
        }
        return filesDeleted;
    }

    @Override
    public final boolean exists() {
        return blockManifest.exists() && blockDataFile.exists();
    }

    @Override
    public final File getPath() {
        return parentPath;
    }

    @Override
    public void reset() throws IOException {
        blockManifest.reset();
    }

    @Override
    public final long length() {
        return blockManifest.getPath().length() + blockDataFile.getPath().length();
    }

    @Override
    public final boolean canWrite() {
        return blockManifest.getPath().canWrite();
    }

    @Override
    public final synchronized void truncateRecords(long numberToRemove) throws IOException {
        blockManifest.truncateRecords(numberToRemove);
    }

    @Override
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        blockManifest.truncateAfterBlockNumber(blockNumber);
    }

    @Override
    public long getBlockDataFileLength() {
        return blockDataFile.length();
    }

    @Override
    public final synchronized long getBlockDataFileSize() {
        return blockDataFile.getContentsSize();
    }

    @Override
    public final boolean isLocked() {
        return blockManifest.isLocked();
    }

    @Override
    public final synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addBlockRecord(blockRecord);
    }

    @Override
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        blockDataFile.addBackupData((BackupData) blockRecord);
        blockManifest.addExistingBlockRecord(blockRecord);
    }

    @Override
    public final synchronized boolean containsBlock(long blockNumber) throws IOException {
        return blockManifest.containsBlock(blockNumber);
    }

    @Override
    public final synchronized byte[] generateChecksum() throws IOException {
        return blockManifest.generateChecksum();
    }

    @Override
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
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
    public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        return getBackupBlock(blockNum);
    }

    @Override
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getBackupBlockForRecordNum(recordNum);
    }

    @Override
    public final synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        BackupBlock backupBlock = null;
        BlockRecord blockRecord = blockManifest.getBlockRecord(blockNum);
        if (blockRecord != null) {
            try {
                backupBlock = blockDataFile.getBackupBlock(blockRecord);
            } catch (BadBlockException e) {
                if (BadBlockException.log.isWarnEnabled()) {
                    DebugException d = new DebugException(
                        "getBackupBlock(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this,
                        e);
                    BadBlockException.log.warn(d.getMessage(), d);
                }
                blockManifest.removeBlock(blockNum);
            }
        }
        return backupBlock;
    }

    @Override
    public final synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        BackupBlock backupBlock;
        BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
        try {
            backupBlock = blockDataFile.getBackupBlock(blockRecord);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException(
                    "getBackupBlockForRecordNum(): BadBlockException for " + blockRecord + ".  Removing block. " + e + ", " + this,
                    e);
                BadBlockException.log.warn(d.getMessage(), d);
            }
            // Remove the bad record and hand back a removed placeholder block
            blockManifest.removeBlockForRecordNumber(recordNum);
            backupBlock = BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }

        return backupBlock;
    }

    @Override
    public final synchronized long getLastBlockNum() throws IOException {
        return blockManifest.getLastBlockNum();
    }

    @Override
    public final synchronized long getNextBlockNum() throws IOException {
        return blockManifest.getNextBlockNum();
    }

    @Override
    public final synchronized long getNumSlots() {
        return blockManifest.getNumSlots();
    }

    @Override
    public final synchronized long getNumRecords() {
        return blockManifest.getNumRecords();
    }

    @Override
    public final synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(numRecords * 34);
        long end = startRecordNum + numRecords;
        for (long recordNum = startRecordNum; recordNum < end; recordNum++) {
            BackupBlock bb = getBackupBlockForRecordNum(recordNum);
            buffer.putLong(bb.getBlockNumber());
            buffer.putInt(bb.getSourceLength());
            buffer.putInt(bb.getSourceWeakChecksum());
            buffer.put(bb.getSourceStrongChecksum().array());
            buffer.put(bb.getState());
            buffer.put(bb.getType());
        }
        return buffer.array();
    }

    @Override
    public final synchronized long getTotalBackupLength() throws IOException {
        long total = 0L;
        for (long recordNum = 0; recordNum < blockManifest.getNumRecords(); recordNum++) {
            BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!blockRecord.isRemoved()) {
                int backupLength = blockDataFile.getBackupLength(blockRecord);
                total += backupLength;
            }
        }
        return total;
    }

    @Override
    public long getNumberOfNonRemovedRecords() throws IOException {
        return blockManifest.getNumberOfNonRemovedRecords();
    }

    @Override
    public final synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        Stopwatch st = new Stopwatch();
        long lastBdfPosition = -1;
        long numNonRemoved = 0;
        int numToCompact = 0;
        long numRecords = blockManifest.getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved()) {
                numNonRemoved++;
            }
            if (block.isRemoved() && block.getState() != -3) {
                numToCompact++;
            }
            long bdfPosition = block.getBdfPosition();
            if (!block.isRemoved() && bdfPosition > -1) {
                // Equal or decreasing positions mean the data file order does not follow record
                // order, which compact() relies on. The walk stops early and returns (-1, 0).
                // Because numToCompact is 0, the percent-scrap rule will not compact.
                if (bdfPosition <= lastBdfPosition) {
                    DebugException d = new DebugException("BDF POSITION OUT OF ORDER! block=" + block + ", lastBdfPosition="
                        + lastBdfPosition + ", " + this);
                    log.warn(d.getMessage(), d);
                    return new BlockArchiveCompactInfo(-1, 0); // Positions out of order, report invalid info
                }
                lastBdfPosition = bdfPosition;
            }
        }
        log.info("Done getting compact info (and confirming BDF position sequence). - time(ms)=" + st.stop()
            + ", numRecords=" + numRecords + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact + ", "
            + this);
        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact);
    }

    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        return blockManifest.removeBlock(blockNumber);
    }

    @Override
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
        return blockManifest.removeBlockForRecordNumber(recordNumber);
    }

    @Override
    public final synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        return deep ? BlockManifestVerify.verify(this, control) : blockManifest.verify(deep, control);
    }

    @Override
    public final synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BackupData backupData = null;
        BlockRecord block = blockManifest.getBlockRecord(blockNumber);
        if (block != null) {
            try {
                backupData = blockDataFile.getBackupData(block);
            } catch (BadBlockException e) {
                if (BadBlockException.log.isWarnEnabled()) {
                    DebugException d = new DebugException(
                        "getBackupData(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this,
                        e);
                    BadBlockException.log.warn(d.getMessage(), d);
                }
                blockManifest.removeBlock(blockNumber);
            }
        }
        return backupData;
    }

    @Override
    public final synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
        BackupData backupData;
        BlockRecord block = blockManifest.getBlockRecordForRecordNum(recordNumber);
        try {
            backupData = blockDataFile.getBackupData(block);
        } catch (BadBlockException e) {
            if (BadBlockException.log.isWarnEnabled()) {
                DebugException d = new DebugException(
                    "getBackupDataForRecordNumber(): BadBlockException for " + block + ".  Removing block. " + e + ", " + this,
                    e);
                BadBlockException.log.warn(d.getMessage(), d);
            }
            // Remove the bad record and hand back a removed placeholder block
            blockManifest.removeBlockForRecordNumber(recordNumber);
            backupData = BackupData.newRemovedBlock(block.getBlockNumber());
        }
        return backupData;
    }

    @Override
    public final synchronized void compact(CompactBlocksRule compactRule, IBlockValidator validator,
            CompactStats stats, ProgressControl control) throws ControlException, IOException {
        // The rule may call back into this archive, for example getCompactInfo(); both calls run
        // under this object's lock.
        boolean shouldCompact = compactRule.shouldCompact(this, stats);
        if (!shouldCompact) {
            log.trace("COMPACT:: Should compact is false, skipping. compactRule=" + compactRule + ", " + this);
            return;
        }
        long originalDataSize = blockDataFile.getDataSize();
        long originalContentsSize = blockDataFile.getContentsSize();
        log.info("COMPACT:: START compactRule=" + compactRule + ", " + this);
        Stopwatch st = new Stopwatch();

        // endOfLast is the first free byte after the last kept block. It starts at the header, so
        // the first live block can move to the start of the data area.
        long endOfLast = blockDataFile.getHeaderSize(); // Start at the first data slot

        // Walk the records in order: removed blocks are marked as reduced, live blocks are shifted down into any
        // hole before them in the data file
        final long numRecords = getNumRecords();
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // check() can throw ControlException and stop the loop midway. Blocks already shifted
            // keep their new positions in the manifest, but the final truncation is skipped.
            control.increment();
            control.check();
            stats.appendNumBlocksCompleted(1);
            BackupData block = getBackupDataForRecordNumber(recordNum);

            // Removed blocks are marked as reduced
            long bdfPosition = block.getBdfPosition();
            // Removed blocks and blocks with no data position do not advance endOfLast, so their
            // bytes become part of the hole that the next live block can move into. Setting state
            // -3 only once keeps them from being counted again.
            if (block.isRemoved() || bdfPosition <= -1) {
                if (block.getState() != -3) {
                    stats.appendNumBlocksCompacted(1);
                    blockManifest.setStateForRecordNumber(recordNum, (byte) -3);
                }
                continue;
            }
            // Validate block if rule says to
            if (compactRule.isChecksumBlocks()) {
                // A block that fails validation is removed and skipped without advancing
                // endOfLast, so its space is reclaimed like a removed block's.
                IBlockValidator.Result result = validator.validate(block);
                if (result != IBlockValidator.Result.OK) {
                    log.warn("BLOCK INVALID! " + result + " Removing - block=" + block + ", " + this);
                    removeBlockForRecordNumber(recordNum);
                    stats.appendNumBlocksFailedChecksum(1);
                    continue;
                }
            }

            // Check length & shift block if needed
            int spaceNeeded = block.getBackupLength() + 53;
            // The block moves only when the gap before it can hold all of it. The new range
            // [endOfLast, endOfLast + spaceNeeded) then ends at or before the old position and
            // never overlaps the bytes being copied. Example: endOfLast 100, block at 300 with
            // backup length 47 gives spaceNeeded 100 and hole 200, so the block moves to 100 and
            // endOfLast becomes 200. With a hole of 50 it stays at 300 and endOfLast becomes 400.
            long hole = bdfPosition - endOfLast;
            if (hole >= spaceNeeded) {
                bdfPosition = endOfLast;
                blockDataFile.storeBackupData(block, bdfPosition);
                blockManifest.setBdfPostionForRecordNumber(recordNum, bdfPosition);
            }
            endOfLast = bdfPosition + spaceNeeded;
        }

        // Truncate BDF after the last kept block.
        blockDataFile.truncate(endOfLast);
        // Removed bytes are measured by content size before and after truncation. With no live
        // blocks, the data file is cut back to just its header.
        long bytesRemoved = originalContentsSize - blockDataFile.getContentsSize();
        stats.appendBytesRemoved(bytesRemoved);
        log.info("COMPACT:: DONE time(ms)=" + st.stop() + ", bytesRemoved=" + bytesRemoved + "; BDF truncated to endOfLast="
            + endOfLast + ", originalDataSize=" + originalDataSize + ", originalContentsSize=" + originalContentsSize
            + ", stats=" + stats + ", " + this);
    }

    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
        blockManifest.markAsKeep(blockNumber, keepState);
    }

    @Override
    public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        return blockManifest.removeReductionBlocks(keepState, control);
    }

    @Override
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockArchive[");
        buffer.append("blockManifest = ").append(blockManifest);
        buffer.append(", blockDataFile = ").append(blockDataFile);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
        blockManifest.writeBlockRecordForRecordNumber(blockRecord, recordNum);
    }

    /**
     * This compact rule is used to compact a usable block archive and only if the percent of scrap within it compared
     * to all records in the archive exceeds a threshold! Use the constants provided to specify when and if to compact
     * as needed.
     */
    public static class CompactBlocksPercentScrapRule extends ACompactRule {

        // If the percent scrap allowed is -1 we should always compact!
        public static final double FORCE_COMPACT = -1;

        // Allow almost no scrap; at least one block to compact is still required
        public static final double NO_SCRAP = 0.001;

        private double percentScrapAllowed;

        /**
         * The value is compared against percentScrap from BlockArchiveCompactInfo. FORCE_COMPACT
         * skips that comparison entirely.
         */
        public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
            this.percentScrapAllowed = percentScrapAllowed;
        }

        @Override
        public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException {
            boolean compact;
            // An exact double comparison, so only exactly -1 forces compaction; any other negative
            // value goes through the percent check.
            if (percentScrapAllowed == FORCE_COMPACT) {
                log.info("COMPACT:: RULE: FORCE_COMPACT, " + blockArchive.getPath());
                compact = true;
            } else {
                // Any records??
                long numRecords = blockArchive.getNumRecords();
                if (numRecords > 0) {
                    Stopwatch st = new Stopwatch();
                    BlockArchiveCompactInfo compactInfo = blockArchive.getCompactInfo();
                    long numToCompact = compactInfo.getNumToCompact();
                    long numNonRemoved = compactInfo.getNumNonRemoved();
                    double percentScrap = compactInfo.getPercentScrap();

                    // Compare % scrap to our threshold
                    compact = numToCompact > 0 && percentScrap > percentScrapAllowed;

                    // Update stats
                    if (!compact) {
                        // When compaction is skipped, the pending count is still added to the
                        // stats, so callers can see the work that was deferred.
                        stats.appendNumBlocksToCompact(numToCompact);
                    }

                    log.info("COMPACT:: RULE: time(ms)=" + st.stop() + ", compact=" + compact + ", percentScrap="
                        + percentScrap + ", percentScrapAllowed=" + percentScrapAllowed + ", numRecords=" + numRecords
                        + ", numNonRemoved=" + numNonRemoved + ", numToCompact=" + numToCompact + ", "
                        + blockArchive.getPath());

                } else {
                    log.info("COMPACT:: RULE: No records, don't compact. " + blockArchive.getPath());
                    compact = false;
                }
            }
            return compact;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(super.toString());
            buffer.append(", percentScrapAllowed = ").append(percentScrapAllowed);
            buffer.append("]");
            return buffer.toString();
        }

    }

    /**
     * A threshold of 0 means compaction runs whenever at least one removed block is pending and
     * the scrap percentage is above zero.
     */
    public static final class CompactBlocksNowRule extends CompactBlocksPercentScrapRule {
        public CompactBlocksNowRule() {
            super(0);
        }
    }

    /**
     * Base compact rule; blocks are checksummed unless turned off.
     */
    public static abstract class ACompactRule implements CompactBlocksRule {
        /**
         * Starts true, so compact() validates every live block unless a caller turns this off.
         */
        private boolean checksumBlocks = true;

        @Override
        public boolean isChecksumBlocks() {
            return checksumBlocks;
        }

        public void setChecksumBlocks(boolean checksumBlocks) {
            this.checksumBlocks = checksumBlocks;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(LangUtils.getClassShortName(getClass()))
            .append("@").append(hashCode())
            .append("[ ");
            buffer.append("checksumBlocks = ").append(checksumBlocks);
            buffer.append("]");
            return buffer.toString();
        }
    }

}
