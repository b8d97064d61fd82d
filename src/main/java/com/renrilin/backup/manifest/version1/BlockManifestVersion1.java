/*
 * Keeps a file of fixed-size binary records, one per block: block number, source length, weak and
 * MD5 checksums, state and type bytes, and the block's position, length and MD5 in the backup
 * data. A write first stages bytes in the inherited writeRecordBuffer through fillRecord, then
 * addBlock appends them. Block numbers must rise strictly, so records stay sorted and lookups use
 * a binary search. Removal overwrites a record's block number with -2 in place, and searches,
 * totals and the last-block scan skip such records. The highest live block number is cached and
 * dropped on removal, truncation or reset.
 */
package com.renrilin.backup.manifest.version1;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockConfirmation;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBackupBlockManifest;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.RecordFile;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Block manifest file
 * <p>
 * This file contains a list of all the blocks that are contained in a backup
 * file. It maps the following:
 * <ul>
 * <li>block number: the incremental number that identifies a given source block
 * <li>source length: the length of the source block
 * <li>source md5: the strong md5 checksum of the source block
 * <li>source weak checksum: the weak checksum of the source block
 * <li>backup position: the position of the source block in the backup file
 * <li>backup length: the length of the source block in the backup file
 * <li>md5: the checksum of backup data content
 * </ul>
 */
public class BlockManifestVersion1 extends RecordFile implements IBackupBlockManifest, IBlockManifestVersion1 {

    static final int SOURCE_WEAK_SIZE = 4;

    static final int SOURCE_LENGTH_SIZE = 4;

    /**
     * A state byte read as this value is treated as state 0 by both getStateForRecordNumber and
     * getSourceBlockAtPosition.
     */
    private static final byte LEGACY_UNKNOWN_STATE = -1;

    static final int BACKUP_LENGTH_SIZE = 4;

    static final int SOURCE_MD5_SIZE = 16;

    static final int BACKUP_MD5_SIZE = 16;

    static final int BLOCK_NUMBER_SIZE = 8;

    static final int BACKUP_POSITION_SIZE = 8;

    /**
     * Column offsets are byte offsets within a record, each the previous offset plus that field's
     * size: block number 0, source length 8, weak checksum 12, source MD5 16, state 32, type 33,
     * backup position 34, backup length 42, backup MD5 46.
     */
    static final int BLOCK_NUMBER_COL = 0;

    static final int SOURCE_LENGTH_COL = BLOCK_NUMBER_COL + BLOCK_NUMBER_SIZE;

    static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;

    static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;

    static final int STATE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;

    static final int STATE_SIZE = 1;

    static final int TYPE_COL = STATE_COL + STATE_SIZE;

    static final int TYPE_SIZE = 1;

    static final int BACKUP_POS_COL = TYPE_COL + TYPE_SIZE;

    static final int BACKUP_LEN_COL = BACKUP_POS_COL + BACKUP_POSITION_SIZE;

    static final int BACKUP_MD5_COL = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE;

    /**
     * A record is 46 + 16 = 62 bytes; the field order here must match putSourcePart, putBackupPart
     * and getSourceBlockAtPosition, or reads land on the wrong bytes.
     */
    public static final int BACKUP_RECORD_SIZE = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE
            + BACKUP_MD5_SIZE;

    private static final String CSV_EXT = ".csv";

    /**
     * Lets subclasses hand RecordFile their own record size; the public constructor uses
     * BACKUP_RECORD_SIZE.
     */
    protected BlockManifestVersion1(String path, int recordSize) {
        super(path, recordSize);
    }

    public BlockManifestVersion1(String path) {
        this(path, BACKUP_RECORD_SIZE);
    }

    private static final Logger log = Logger.getLogger(BlockManifestVersion1.class.getName());

    /**
     * Told the block number after each removal; when null, removals go unreported.
     */
    private IBlockManifest.IBlockManifestHandler handler;

    /**
     * Cached highest live block number; -1 means unknown, and getLastBlockNum then recomputes it
     * by scanning backward.
     */
    private long lastBlockNumber = -1;

    public void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler) {
        this.handler = handler;
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // Drop any cached last block number so it is recomputed from the records just opened.
        resetBlockNumber();
    }

    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        // Truncation may cut off the last block, so the cached last block number has to be
        // discarded.
        reset();
    }

    @Override
    public synchronized void reset() throws IOException {
        resetBlockNumber();
    }

    /**
     * Only forgets the cache; the next getLastBlockNum call rescans the records.
     */
    public synchronized void resetBlockNumber() {
        lastBlockNumber = -1;
    }

    @Override
    public synchronized byte[] generateChecksum() throws IOException {
        return generateChecksum(getNumRecords());
    }

    private byte[] generateChecksum(long numRecords) throws IOException {
        MD5 md5 = new MD5();
        populateChecksum(numRecords, md5);
        return md5.getValue();
    }

    @Override
    public final synchronized void populateChecksum(MD5 md5) throws IOException {
        long numRecords = getNumRecords();
        populateChecksum(numRecords, md5);
    }

    /**
     * Feeds the 16-byte source MD5 of every record, in record order and including records marked
     * removed, into one digest, so the result changes when a record is added, reordered or its
     * source checksum differs.
     */
    private void populateChecksum(long numRecords, MD5 md5) throws IOException {
        for (long i = 0; i < numRecords; i++) {
            md5.update(getSourceMD5(i));
        }
    }

    @Override
    public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
        // Delegates to RecordFile.getContents with column offset BACKUP_POS_COL, which is 34.
        return super.getContents(BACKUP_POS_COL, startRecordNum, numRecords);
    }

    /*
     * @see com.renrilin.backup.manifest.IBackupBlockManifest#addExistingBlockRecord(com.renrilin.backup.manifest.BlockRecord)
     */
    public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
        // Goes through the same checks as a new block, so an existing record must still carry a
        // block number above the current last one.
        addBlockRecord(blockRecord);
    }

    /*
     * @see com.renrilin.backup.manifest.IBlockManifest#addBlockRecord(com.renrilin.backup.manifest.BlockRecord)
     */
    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException {
        long blockNumber = blockRecord.getBlockNumber();
        // The record must be staged in writeRecordBuffer before addBlock runs, since addBlock only
        // validates the number and writes the staged buffer.
        fillRecord(blockRecord);
        addBlock(blockNumber);
    }

    protected void fillRecord(BlockRecord blockRecord) {
        // The cast throws ClassCastException for any BlockRecord that is not a BackupBlock.
        BackupBlock backupBlock = (BackupBlock) blockRecord;
        long blockNumber = blockRecord.getBlockNumber();

        ((Buffer) writeRecordBuffer).clear();
        // The buffer is cleared before these puts and flipped after them, so its limit ends at
        // exactly the bytes written, 62 for this layout.
        putSourcePart(
                blockNumber,
                backupBlock.getSourceLength(),
                backupBlock.getSourceWeakChecksum(),
                backupBlock.getSourceStrongChecksum(),
                backupBlock.getState(),
                backupBlock.getType());
        putBackupPart(backupBlock.getBdfPosition(), backupBlock.getBackupLength(), backupBlock.getBackupChecksum());
        ((Buffer) writeRecordBuffer).flip();
    }

    /**
     * Writes the first 34 bytes of a record; sourceMD5.array() has to yield 16 bytes for the
     * state, type and backup fields to land on their column offsets.
     */
    protected void putSourcePart(long blockNumber, int sourceLength, int sourceWeak, MD5Value sourceMD5, byte state,
            byte type) {
        writeRecordBuffer.putLong(blockNumber);
        writeRecordBuffer.putInt(sourceLength);
        writeRecordBuffer.putInt(sourceWeak);
        writeRecordBuffer.put(sourceMD5.array());
        writeRecordBuffer.put(state);
        writeRecordBuffer.put(type);
    }

    /**
     * Writes the last 28 bytes: an 8-byte position, a 4-byte length and the 16-byte backup MD5.
     */
    private void putBackupPart(long dataPosition, int dataLength, MD5Value backupMD5) {
        writeRecordBuffer.putLong(dataPosition);
        writeRecordBuffer.putInt(dataLength);
        writeRecordBuffer.put(backupMD5.array());
    }

    protected void addBlock(long blockNumber) throws IOException {
        // Block numbers below 1 are rejected, except 0 as the very first record of an empty file.
        if (blockNumber < 1) {
            // allow first block number as 0 if BMF file empty
            if (blockNumber != 0 || getDataSize() != 0) {
                throw new BlockManifestRuntimeException(
                        "BMFv1:: INVALID BLOCK NUMBER!!! - blockNumber=" + blockNumber + ", " + this);
            } else {
                log.info("BMFv1:: Allowing blockNumber=0 for legacy support. " + this);
            }
        }
        // Numbers must rise strictly, which keeps records sorted for binarySearch; gaps are
        // allowed, so with last block 5, adding 5 throws while adding 7 succeeds. getLastBlockNum
        // may first rebuild its cache and remove bad trailing blocks.
        if (blockNumber <= getLastBlockNum()) {
            throw new BlockManifestRuntimeException(
                    "BMFv1:: BLOCK ALREADY EXISTS, INVALID!!! - blockNumber=" + blockNumber + ", " + this);
        }
        // The cached number is updated only after the write returns, so a write that throws leaves
        // it unchanged.
        long pos = getEmptyPosition();
        super.writeRecordAtPosition(pos);
        lastBlockNumber = blockNumber;
    }

    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException {
        // An unknown block number returns false without writing anything.
        long blockPosition = getBlockPosition(blockNumber);
        return (blockPosition > -1) ? remove(blockPosition, blockNumber, false) : false;
    }

    public final synchronized boolean removeBlockForRecordNumber(long recordNum) throws IOException {
        return removeBlockByRecordNumber(recordNum, false);
    }

    public final synchronized boolean removeBlockByRecordNumber(long recordNum, boolean force) throws IOException {
        // The record is read first to learn the block number passed on to the handler.
        long blockPosition = super.getRecordPosition(recordNum);
        boolean remove = false;
        if (blockPosition > -1) {
            SourceBlock block = getSourceBlockAtPosition(blockPosition);
            remove = remove(blockPosition, block.getBlockNumber(), force);
        }
        return remove;
    }

    private final boolean remove(long blockPosition, long blockNumber, boolean force) throws IOException {
        // Only the 8-byte block number at column 0 is overwritten; the checksums, state and backup
        // location stay in the file.
        ByteBuffer buf = ByteBuffer.allocate(BLOCK_NUMBER_SIZE);
        // overwrite the block number with the removed marker
        ((Buffer) buf.putLong(-2L)).flip();
        super.write(buf, blockPosition);
        // The removed record may have held the last live block, so the cache is dropped and
        // rebuilt on next use.
        resetBlockNumber();
        if (handler != null) {
            handler.blockRemoved(blockNumber);
        }
        return true;
    }

    public synchronized boolean containsBlock(long blockNumber) throws IOException {
        return binarySearch(blockNumber) > -1;
    }

    protected long getBlockPosition(long blockNumber) throws IOException {
        long recordNum = binarySearch(blockNumber);
        return (recordNum > -1) ? getRecordPosition(recordNum) : -1;
    }

    /**
     * Relies on live block numbers ascending with record number; removed records carry -2 and sit
     * among them with no order of their own.
     */
    private long binarySearch(long targetBlockNum) throws IOException {
        long low = 0;
        long high = numRecords - 1;
        while (low <= high) {
            long mid = (low + high) >>> 1;
            // Walk back from mid past removed records (block number < 1)
            // to the nearest record with a real block number.
            long midBlockNum;
            // Example with block numbers [1, 2, -2, 4] searching for 4: mid 1 reads 2, so low
            // becomes 2; mid 2 reads -2 and cannot walk back since l equals low, so low becomes 3;
            // mid 3 reads 4 and returns 3.
            long l = mid;
            while (true) {
                midBlockNum = getBlockNumberForRecord(l);
                if (midBlockNum < 1 && l > low) {
                    l--;
                } else {
                    break;
                }
            }
            if (targetBlockNum < midBlockNum) {
                // Setting high to l - 1 also excludes the removed records skipped between l and
                // mid.
                high = l - 1;
            } else if (targetBlockNum > midBlockNum) {
                // low moves past mid rather than l because every record from l + 1 to mid was
                // passed over as removed.
                low = mid + 1;
            } else {
                // Returns the record number of the match, which is l rather than mid when the walk
                // moved back.
                return l;
            }
        }
        return -1; // key not found.
    }

    private long getBlockNumberForRecord(long recordNumber) throws IOException {
        long position = getRecordPosition(recordNumber);
        // The block number occupies the first 8 bytes, so it is read at the record's own position.
        return super.getLong(position);
    }

    public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
        return BlockManifestVerify.verify(this, control);
    }

    public synchronized void dumpBMF(long timestamp) throws IOException {
        // Example: timestamp 42 writes the CSV beside the manifest at its path plus ".42.csv".
        dumpBMF("." + timestamp + CSV_EXT);
    }

    public synchronized void dumpBMF(String ext) throws IOException {
        // The stream is closed in finally, so a dump that throws does not leave the file open.
        FileOutputStream out = new FileOutputStream(getPath() + ext);
        try {
            dumpBMF(null, out);
            out.flush();
        } finally {
            out.close();
        }
    }

    public synchronized void dumpBMFToLog() throws IOException {
        // Sends each CSV line to the class logger as an info entry instead of a file.
        dumpBMF(log, null);
    }

    public synchronized void dumpBMF(Logger logger, OutputStream out) throws IOException {
        // Progress messages always go to the class logger, whichever logger receives the lines
        // themselves.
        log.info("BMFv1:: Staring dumping BMF");
        Stopwatch st = new Stopwatch();
        long numRecords = getNumRecords();
        dumpHeader(logger, out);
        for (long i = 0; i < numRecords; i++) {
            // Logs progress every 100000 records, starting at record 0.
            if (i % 100000 == 0) {
                log.info("BMFv1:: ... dumping BMF: " + i + "/" + numRecords);
            }
            dumpRecord(logger, out, i);
        }
        log.info("BMFv1:: DONE dumping BMF " + st);
    }

    public void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "blockNum,sourceLen,sourceWeak,sourceMD5,state,type,backupPos,backupLen,backupMD5");
    }

    protected void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException {
        BackupBlock bb = getBackupBlockAtPosition(getRecordPosition(recordNum));
        // Each line comes from BackupBlock.toBMFRecordString; records marked removed are dumped
        // too, as none are skipped.
        dump(log, out, bb.toBMFRecordString());
    }

    /**
     * Either target may be null: with both null the line is dropped, and with both set it goes to
     * each.
     */
    protected void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // getBytes without a charset uses the platform default encoding.
            out.write((line + "\n").getBytes());
        }
    }

    public void markAsKeep(long blockNumber, byte keepState) throws IOException {
        // binarySearch gives -1 for an unknown block, which setStateForRecordNumber rejects in its
        // range check, so marking a missing block changes nothing.
        long recordNum = binarySearch(blockNumber);
        setStateForRecordNumber(recordNum, keepState);
    }

    /*
     * @see com.renrilin.backup.manifest.IBackupBlockManifest#removeReductionBlocks(byte,
     * com.renrilin.io.ProgressControl)
     */
    public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
        long numRemoved = 0;
        long numRecords = getNumRecords();
        log.info("BMFv1:: Start marking BMFv1 for reduction. numRecords=" + numRecords + ", keepState=" + keepState
                + "; " + this);
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            // Progress advances once per record, whether or not that record is marked.
            control.increment();
            // The legacy -1 state reads as 0 here, so with keepState 0 such old records are kept.
            byte state = getStateForRecordNumber(recordNum);
            if (state != keepState) {
                // Records are not deleted here; only their state byte becomes -2, and the number
                // so marked is returned.
                setStateForRecordNumber(recordNum, (byte) -2);
                numRemoved++;
            }

            if (recordNum % 100000 == 0) {
                log.info("BMFv1:: ... marking BMFv1 for reduction " + recordNum + "/" + numRecords + ", numRemoved="
                        + numRemoved + ", keepState=" + keepState + "; " + this);
            }
        }
        log.info("BMFv1:: DONE marking BMFv1 for reduction. numRemoved=" + numRemoved + ", numRecords=" + numRecords
                + ", keepState=" + keepState + "; " + this);
        return numRemoved;
    }

    protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException {
        // Out-of-range record numbers, including -1 from a failed search, return false without
        // writing.
        if (recordNum < 0 || recordNum >= numRecords) {
            return false;
        }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) {
            // Writes the single state byte at offset 32 within the record.
            super.write(STATE_COL + recordPosition, state);
            return true;
        } else {
            return false;
        }
    }

    protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException {
        if (recordNum < 0 || recordNum >= numRecords) {
            // Out-of-range record numbers read as state 0, the same value legacy records get.
            return 0;
        }
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition > -1) {
            byte b = super.get(STATE_COL + recordPosition);
            if (b == LEGACY_UNKNOWN_STATE) {
                // if old block, this could map to crazy state 255.
                // fallback to old style
                b = (byte) 0;
            }
            return b;
        } else {
            return (byte) 0;
        }
    }

    public synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
        // Returns null when the block number is not found.
        long position = getBlockPosition(blockNum);
        return (position > -1) ? getBackupBlockAtPosition(position) : null;
    }

    /**
     * Builds a reduced record holding only the block number, backup data position and state, or
     * returns null when the block is not found.
     */
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
        BlockRecord index = null;
        BlockRecord block = getBlockRecord(blockNum);
        if (block != null) {
            index = new BlockRecord(block.getBlockNumber(), block.getBdfPosition(), block.getState());
        }
        return index;
    }

    public final synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
        // The returned object is the BackupBlock built from the full record, so it carries the
        // backup fields as well.
        return getSourceBlock(blockNum);
    }

    public final synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
        return getSourceBlockForRecordNum(recordNum);
    }

    public synchronized SourceBlock getSourceBlock(long blockNum) throws IOException {
        long position = getBlockPosition(blockNum);
        return (position > -1) ? getSourceBlockAtPosition(position) : null;
    }

    public synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
        return getBackupBlockAtPosition(super.getRecordPosition(recordNum));
    }

    public synchronized SourceBlock getSourceBlockForRecordNum(long recordNum) throws IOException {
        return getSourceBlockAtPosition(super.getRecordPosition(recordNum));
    }

    private synchronized BackupBlock getBackupBlockAtPosition(long position) throws IOException {
        // The cast holds because getSourceBlockAtPosition always builds a BackupBlock.
        return (BackupBlock) getSourceBlockAtPosition(position);
    }

    protected synchronized SourceBlock getSourceBlockAtPosition(long position) throws IOException {
        // Fields are read in the order putSourcePart and putBackupPart write them, so the three
        // have to change together.
        ByteBuffer buf = getRecordAtPosition(position);
        long blockNum = buf.getLong();
        int sourceLen = buf.getInt();
        int sourceWeak = buf.getInt();
        byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
        buf.get(sourceMD5);
        // Only the state byte is normalised; the type byte is returned as stored.
        byte state = buf.get();

        // Fix up any old records with no state
        if (state == LEGACY_UNKNOWN_STATE) {
            state = 0;
        }
        byte type = buf.get();
        long backupPos = buf.getLong();
        int backupLen = buf.getInt();
        byte[] backupMD5 = new byte[BACKUP_MD5_SIZE];
        buf.get(backupMD5);
        BackupBlock backupBlock = new BackupBlock(
                blockNum,
                sourceLen,
                sourceWeak,
                new MD5Value(sourceMD5),
                state,
                type,
                backupPos,
                backupLen,
                new MD5Value(backupMD5));
        return backupBlock;
    }

    public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
        // Keeps the named block's record by cutting just after it; an unknown block leaves the
        // file as it is.
        long position = getBlockPosition(blockNumber);
        if (position > -1) {
            truncate(position + getRecordSize());
        }
    }

    public synchronized void truncateFromBlockNumber(long blockNumber) throws IOException {
        // Drops the named block's record and every record after it; truncate also clears the
        // cached last number.
        long position = getBlockPosition(blockNumber);
        if (position > -1) {
            truncate(position);
        }
    }

    public synchronized long getLastBlockNum() throws IOException {
        return getLastBlockNum(false);
    }

    public synchronized long getLastBlockNum(boolean resetCachedValue) throws IOException {
        if (resetCachedValue) {
            resetBlockNumber();
        }
        // A value of -1 means the cache is empty, so records are scanned from the last one
        // backward.
        if (lastBlockNumber == -1) {
            for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
                SourceBlock block = getSourceBlockForRecordNum(recordNum);
                long blockNum = block.getBlockNumber();
                // Skips records with a negative block number or marked removed, so after removals
                // the last live block is found further back.
                if (blockNum > -1 && !block.isRemoved()) {
                    try {
                        // Each candidate is checked by BlockConfirmation; a bad block is removed
                        // with force and the scan moves to the record before it. When nothing
                        // qualifies the result stays -1.
                        BlockConfirmation.confirmBlock(block, recordNum, getPath());
                        lastBlockNumber = blockNum;
                        break;
                    } catch (BlockConfirmation.BadBlock e) {
                        log.warn(
                                "BMFv1:: Removing bad block during getLastBlockNum! recordNum=" + recordNum + ", "
                                        + block + ", e=" + e + "; " + this);
                        removeBlockByRecordNumber(recordNum, true);
                    }
                }
            }
        }
        return lastBlockNumber;
    }

    public long getNextBlockNum() throws IOException {
        // FIXME Check if block 0 is valid
        long lastBlockNum = getLastBlockNum();
        // Example: last block 41 gives 42, and an empty manifest, reporting -1, gives 0, which
        // addBlock accepts only on an empty file.
        return (lastBlockNum >= 0) ? (1 + lastBlockNum) : 0;
    }

    public long getNumSlots() {
        throw new UnsupportedOperationException("BMFVersion1.getNumSlots() NOT SUPPORTED! " + this);
    }

    public synchronized long getTotalBackupLength() throws IOException {
        // Records marked removed still occupy the file but add nothing to the total.
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            long pos = super.getRecordPosition(recordNum);
            BackupBlock block = getBackupBlockAtPosition(pos);
            if (!block.isRemoved()) {
                total += block.getBackupLength();
            }
        }
        return total;
    }

    public synchronized long getNumberOfNonRemovedRecords() throws IOException {
        long total = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            long pos = super.getRecordPosition(recordNum);
            SourceBlock block = getSourceBlockAtPosition(pos);
            if (!block.isRemoved()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts trailing records whose backup data fits in backupDataLength, where each live block
     * costs its backup length plus 53.
     */
    public synchronized long getNumRecordsAtEndForLength(long backupDataLength) throws IOException {
        long numRecords = 0;
        long length = 0;
        for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
            BackupBlock block = getBackupBlockForRecordNum(recordNum);
            if (block.getBlockNumber() > -1 && !block.isRemoved()) {
                // backup length plus a fixed per-block overhead
                length += (block.getBackupLength() + 53);
                // Stops before counting the block that exceeds the budget. Example: budget 200
                // with last two live blocks of length 100 then 50: 153 fits, then 153 + 103 = 256
                // exceeds, so 1 is returned.
                if (length > backupDataLength) {
                    break;
                }
            }
            // Records with a negative block number or marked removed add no length but still
            // count, so they join the tail.
            numRecords++;
        }
        return numRecords;
    }

    protected byte[] getSourceMD5(long recordNum) throws IOException {
        // Reads the 16 bytes at offset 16 of the record.
        return super.getBytes(SOURCE_MD5_SIZE, getRecordPosition(recordNum) + SOURCE_MD5_COL);
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        // Shows -1 when the last block number has not been computed yet.
        buffer.append(", lastBlockNumber = ").append(lastBlockNumber);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * For testing only.
     * 
     * @throws IOException
     */
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException {
        SystemProperties.getRequired("TESTING ONLY");
        // Writes straight to the given record number, bypassing addBlock's ordering checks and
        // leaving the cached last block number as it was.
        fillRecord(blockRecord);
        super.writeRecordForRecordNumber(recordNum);
    }

}
