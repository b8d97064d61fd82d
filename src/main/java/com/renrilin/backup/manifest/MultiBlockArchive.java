/*
 * Presents several block archive folders as one archive: each Pointer pairs a folder path and
 * starting block number with its own BlockArchive, and lookups by block number or overall record
 * number find the matching pointer and delegate to it. Sizes, backup lengths and compaction counts
 * are sums over all pointers. shouldStartAnotherPointer adds a byte cap on the open pointer's
 * block data file to the base class's rule for beginning a new pointer. Record ranges that cross
 * folder boundaries are read piece by piece and joined in order, and compaction walks the pointers
 * one at a time under the instance lock.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Block archive spread over multiple BlockArchive manifest folders.
 * 
 * 
 */
public class MultiBlockArchive extends MultiBlockManifest<IBlockArchive> implements IBlockArchive {

    public static final long DEFAULT_MAX_DATA_FILE_SIZE = 4242538496L;
    public static final long SMALL_MAX_DATA_FILE_SIZE = 1021313024L;

    private static final Logger log = Logger.getLogger(MultiBlockArchive.class.getName());

    /**
     * Per-pointer byte cap used by shouldStartAnotherPointer; starts at DEFAULT_MAX_DATA_FILE_SIZE
     * and can be lowered, for example to SMALL_MAX_DATA_FILE_SIZE, through the setter.
     */
    protected long maxBlockDataFileSize = DEFAULT_MAX_DATA_FILE_SIZE;

    /**
     * @param manifestPath manifest folder
     * @param snapshotId id
     */
    public MultiBlockArchive(String manifestPath, long snapshotId) {
        super(manifestPath, snapshotId);
    }

    /**
     * @param manifestPath manifest folder
     * @param tempMode temp mode flag
     * @param snapshotId id
     */
    public MultiBlockArchive(String manifestPath, boolean tempMode, long snapshotId) {
        super(manifestPath, tempMode, snapshotId);
    }

    public long getMaxBlockDataFileSize() {
        return maxBlockDataFileSize;
    }

    public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
        // Zero and negative limits are rejected with a runtime exception, so the field always
        // stays at least 1.
        if (maxBlockDataFileSize < 1) {
            throw new BlockManifestRuntimeException(
                    "BMF-ERROR: Invalid maxBlockDataFileSize=" + maxBlockDataFileSize + ", " + this);
        }
        this.maxBlockDataFileSize = maxBlockDataFileSize;
    }

    @Override
    protected boolean isFolderValid(File folder) {
        String path = folder.getPath();
        File bmfFile = new File(path + "/cpbmf");
        File bdfFile = new File(path + "/cpbdf");
        // A folder counts as a usable archive only when both the cpbmf and cpbdf files are
        // present; a folder with just one of them is treated as invalid.
        return bmfFile.exists() && bdfFile.exists();
    }

    @Override
    protected Pointer newPointer(long blockNumber, String path) {
        // Each pointer gets its own BlockArchive rooted at the folder, keyed by the first block
        // number it holds.
        IBlockArchive ba = new BlockArchive(path, blockNumber);
        return new Pointer(path, blockNumber, ba);
    }

    @Override
    public long getBlockDataFileLength() {
        long length = 0;
        // Goes through getCopyOfPointers rather than getOpenCopyOfPointers, so unlike
        // getBlockDataFileSize it declares no IOException.
        Pointer[] pointers = getCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            length += pointer.blockManifest.getBlockDataFileLength();
        }
        return length;
    }

    @Override
    public long getBlockDataFileSize() throws IOException {
        long dataSize = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            dataSize += pointer.blockManifest.getBlockDataFileSize();
        }
        return dataSize;
    }

    @Override
    protected boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing)
            throws IOException {
        // The base class's decision wins first; the byte cap is consulted only when the base class
        // would keep the current pointer.
        boolean reachedLimit = super.shouldStartAnotherPointer(pointer, blockRecord, existing);
        if (!reachedLimit) {
            // The record must be a BackupData, since its backup length is what is weighed against
            // the cap; any other BlockRecord fails the cast.
            BackupData backupData = (BackupData) blockRecord;
            // only the open pointer's block data file size counts against maxBlockDataFileSize
            if ((pointer.blockManifest.getBlockDataFileSize() + backupData.getBackupLength()) > maxBlockDataFileSize) {
                reachedLimit = true;
            } else {
                reachedLimit = false;
            }
            // A record larger than the cap by itself would not fit even in an empty pointer, so it
            // is rejected instead of starting a new pointer.
            if (reachedLimit && backupData.getBackupLength() > maxBlockDataFileSize) {
                throw new BlockManifestRuntimeException("BMF-ERROR: INVALID!!! backup data length > max block data len! "
                        + backupData + "; " + this);
            }
        }
        return reachedLimit;
    }

    @Override
    public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
        BackupBlock backupBlock = null;
        // Returns null after logging when no pointer covers the block number, so callers must
        // handle a null result.
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            backupBlock = pointer.blockManifest.getBackupBlock(blockNumber);
        } else {
            logNullPointer("getBackupBlock(): blockNumber=" + blockNumber);
        }
        return backupBlock;
    }

    @Override
    public synchronized BackupBlock getBackupBlockForRecordNum(long overallRecordNum) throws IOException {
        // findRecordNumber turns the archive-wide record number into the owning pointer and the
        // record's local index within it.
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupBlockForRecordNum(recordLocator.recordNumberInPointer);
    }

    @Override
    public synchronized byte[] getSourceBlocks(long overallStartRecordNum, int numRecordsToGet) throws IOException {
        long start = System.currentTimeMillis();
        // The debug holder is shared across the recursive helper calls so one trace line can
        // report every level's work.
        SourceBlocksHelperDebug debug = new SourceBlocksHelperDebug();
        byte[] data = getSourceBlocksHelper(overallStartRecordNum, numRecordsToGet, debug);
        if (log.isTraceEnabled()) {
            log.trace("SBHELPER:: DONE. time(ms)=" + (System.currentTimeMillis() - start) + ", overallStartRecordNum="
                    + overallStartRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", data.len=" + data.length
                    + ", debug=" + debug + ", " + this);
        }
        return data;
    }

    /**
     * Walks pointers from the last array element to the first, treating the last element as
     * holding the lowest overall record numbers; start is the overall number of the current
     * pointer's first record. Example with record counts 10, 5, 8 for elements 2, 1, 0: asking for
     * 6 records from 12 skips element 2 (start becomes 10), takes local records 2 to 4 from
     * element 1 (rem 3), then recurses from 15 for the other 3, which come from element 0 at local
     * 0.
     */
    private byte[] getSourceBlocksHelper(long overallStartRecordNum, int numRecordsToGet, SourceBlocksHelperDebug debug)
            throws IOException {
        // Counts helper calls for the trace; it is never decremented, so it ends at the total
        // number of calls.
        debug.level++;
        long start = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        if (log.isTraceEnabled()) {
            log.trace("SBHELPER:: overallStartRecordNum=" + overallStartRecordNum + ", numRecordsToGet="
                    + numRecordsToGet + ", level=" + debug.level + ", #pointers=" + pointers.length + ", " + this);
        }
        for (int i = pointers.length - 1; i >= 0; i--) {
            Pointer pointer = pointers[i];
            long numRecords = pointer.blockManifest.getNumRecords();
            if (overallStartRecordNum < (start + numRecords)) {
                long startRecordNum = overallStartRecordNum - start;
                int rem = (int) (numRecords - startRecordNum);
                // Everything requested lies inside this pointer, so a single delegated read is
                // enough.
                if (rem >= numRecordsToGet) {
                    byte[] sourceBlocks = pointer.blockManifest.getSourceBlocks(startRecordNum, numRecordsToGet);
                    if (log.isTraceEnabled()) {
                        debug.addMessage("ALL i=" + i + ", numRecords=" + numRecords + ", startRecordNum="
                                + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len="
                                + sourceBlocks.length);
                    }
                    return sourceBlocks;
                } else {
                    // records span archive boundary
                    byte[] first = pointer.blockManifest.getSourceBlocks(startRecordNum, rem);
                    if (log.isTraceEnabled()) {
                        debug.addMessage("SOME i=" + i + ", numRecords=" + numRecords + ", startRecordNum="
                                + startRecordNum + ", numRecordsToGet=" + numRecordsToGet + ", rem=" + rem + ", len="
                                + first.length);
                    }
                    byte[] another = new byte[0];
                    // When this is the first array element there is no further pointer, so only
                    // the rem records read here are returned.
                    if ((i - 1) >= 0) {
                        // The recursion restarts at the first record after this pointer and asks
                        // only for the records still missing.
                        another = getSourceBlocksHelper((start + numRecords), (numRecordsToGet - rem), debug);
                    }
                    // The joined buffer keeps this pointer's bytes first, followed by the bytes of
                    // later records.
                    ByteBuffer buf = ByteBuffer.allocate(first.length + another.length);
                    buf.put(first).put(another);
                    return buf.array();
                }
            } else {
                start += numRecords;
            }
        }

        // Reached when the start record lies at or beyond the total record count of all pointers,
        // or when there are no pointers.
        throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to get source contents! "
                + "overallStartRecordNum=" + overallStartRecordNum + ", numRecordToGet=" + numRecordsToGet);
    }

    @Override
    public long getTotalBackupLength() throws IOException {
        long total = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            total += pointer.blockManifest.getTotalBackupLength();
        }
        return total;
    }

    @Override
    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        BackupData backupData = null;
        Pointer pointer = getOpenPointer(blockNumber);
        if (pointer != null) {
            backupData = pointer.blockManifest.getBackupData(blockNumber);
        } else {
            logNullPointer("getBackupData(): blockNumber=" + blockNumber);
        }
        return backupData;
    }

    @Override
    public synchronized BackupData getBackupDataForRecordNumber(long overallRecordNum) throws IOException {
        RecordLocator recordLocator = findRecordNumber(overallRecordNum);
        return recordLocator.pointer.blockManifest.getBackupDataForRecordNumber(recordLocator.recordNumberInPointer);
    }

    @Override
    public synchronized BlockArchiveCompactInfo getCompactInfo() throws IOException {
        long numNonRemoved = 0;
        long numToCompact = 0;
        Pointer[] pointers = getOpenCopyOfPointers();
        for (int i = 0; i < pointers.length; i++) {
            Pointer pointer = pointers[i];
            BlockArchiveCompactInfo ci = pointer.blockManifest.getCompactInfo();
            numNonRemoved += ci.getNumNonRemoved();
            numToCompact += ci.getNumToCompact();
        }
        return new BlockArchiveCompactInfo(numNonRemoved, numToCompact);
    }

    @Override
    public final synchronized void compact(CompactBlocksRule compactRule, IBlockValidator validator,
            CompactStats stats, ProgressControl control) throws ControlException, IOException {
        // The size before compaction is taken once, only to be logged next to the final stats.
        long originalSize = getBlockDataFileSize();
        // Read once before the loop, so every pointer is compared with the starting value even
        // though the loop overwrites this value in stats.
        long currentInitialBlockNumber = stats.getCurrentInitialBlockNumber();
        log.info("COMPACT:: MBA START - compactRule=" + compactRule + ", validator=" + validator
                + ", currentInitialBlockNumber=" + currentInitialBlockNumber + ", originalSize=" + originalSize
                + "; " + this);
        Stopwatch st = new Stopwatch();
        Pointer[] copy = getOpenCopyOfPointers();
        for (int i = 0; i < copy.length; i++) {
            Pointer pointer = copy[i];
            // only compact pointers <= currentInitialBlockNumber
            if (pointer.blockNumber <= currentInitialBlockNumber) {
                // Each child compaction sees its own pointer's starting block number as the
                // current initial block number.
                stats.setCurrentInitialBlockNumber(pointer.blockNumber);
                // Checked before each pointer, so a stop request raises ControlException between
                // pointers rather than during a child compaction.
                control.check();
                pointer.blockManifest.compact(compactRule, validator, stats, control);
            } else {
                log.info("COMPACT:: MBA SKIP currentInitialBlockNumber=" + currentInitialBlockNumber + ", pointer="
                        + pointer + "; " + this);
            }
        }
        log.info("COMPACT:: MBA DONE - time(ms)=" + st.stop() + ", originalSize=" + originalSize + ", " + stats + "; "
                + this);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Extends the base description with the byte cap and a closing bracket.
        buffer.append(super.toString());
        buffer.append(", maxBlockDataFileSize = ").append(this.maxBlockDataFileSize);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * For debugging.
     *  
     */
    private static class SourceBlocksHelperDebug {

        private int level;
        private StringBuilder msg = new StringBuilder();

        private void addMessage(String message) {
            msg.append(this.level + ":" + message + " ## ");
        }

        @Override
        public String toString() {
            return "SourceBlocksHelperDebug [level=" + this.level + ", msg=" + this.msg + "]";
        }
    }
}
