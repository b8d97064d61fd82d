/*
 * Keeps a file of fixed-size records in which record r describes block initialBlockNumber + r,
 * each holding an 8-byte BDF position followed by a 1-byte state. Blocks are appended strictly in
 * sequence through addBlockRecord, while addExistingBlockRecord first pads any gap with removed
 * records and skips numbers already present. Removal overwrites a record in place with -2 markers
 * and tells the optional handler. Lookups convert between block and record numbers by that fixed
 * offset, and the checksum, CSV dump and reduction passes walk every record in order. Every public
 * operation that touches the file is synchronized on the instance, and all writes share
 * writeRecordBuffer, so each write is staged there and written before the next is staged.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.AllocatedRecordFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * BlockManifest is used to track the list of blocks in a BDF/BRF
 * 
 */
public class BlockManifest extends AllocatedRecordFile implements IBlockManifest
{
    /**
     * Eight bytes for the long BDF position plus one state byte, in the same order that fillRecord
     * writes them and getBlockRecordForRecordNum reads them.
     */
    public static final int RECORD_SIZE = 8 + 1;
    private static final int BDF_POS_COL = 0;
    private static final int BDF_POSITION_SIZE = 8;
    /**
     * The state byte is the last byte of a record, at offset 8, so it can be rewritten alone
     * without touching the position.
     */
    private static final int STATE_COL = RECORD_SIZE - 1;
    private static final int STATE_SIZE = 1;
    public static final int BMF_HEADER_SIZE = 256;
    private static final int ALLOCATE_SIZE = 90 * 1000;// put in a buffer for space that this manifest needs
    /**
     * fillGap refuses any gap that would bring the record count to this value or beyond.
     */
    static final long MAX_NUMBER_OF_RECORDS = 165000000L;
    private static final Logger log = Logger.getLogger(BlockManifest.class.getName());
    private static final String CSV_EXT = ".csv";
    /**
     * Fixed offset between block and record numbers; with 100 here, record 0 holds block 100 and
     * record 5 holds block 105.
     */
    private final long initialBlockNumber;
    /**
     * Called only from removeBlockForRecordNumber, and only when a record was actually marked
     * removed.
     */
    private IBlockManifest.IBlockManifestHandler handler;
    /**
     * Counts existing records that fillGap rejected as out of sequence; cleanup sets it back to
     * zero.
     */
    private long numSkipped;

    /**
     * Lets subclasses choose the allocate size and the record size.
     */
    protected BlockManifest(String bmfPath, int allocateSize, int recordSize, long initialBlockNumber)
    {
        // The superclass takes the record size before the allocate size, the reverse of this
        // constructor's parameter order.
        super(bmfPath, recordSize, allocateSize, BMF_HEADER_SIZE);
        this.initialBlockNumber = initialBlockNumber;
    }

    public BlockManifest(String bmfPath, long initialBlockNumber)
    {
        this(bmfPath, ALLOCATE_SIZE, RECORD_SIZE, initialBlockNumber);
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
        // Clears the skip counter together with the superclass state so a reused instance starts
        // from zero.
        numSkipped = 0;
    }

    public long getNumSkipped()
    {
        return numSkipped;
    }

    public final long getInitialBlockNumber()
    {
        return initialBlockNumber;
    }

    @Override
    public void setModifiedHandler(IBlockManifest.IBlockManifestHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public synchronized void reset() throws IOException
    {
        // Reset is init run under the instance lock.
        init();
    }

    @Override
    protected void init() throws IOException
    {
        super.init();
    }

    @Override
    public synchronized void addBlockRecord(BlockRecord blockRecord) throws IOException
    {
        long blockNumber = blockRecord.getBlockNumber();

        /*
         * make sure a (removed) record for block '0' exists before block '1' is added
         */
        if (blockNumber == 1 && !containsBlock(0) && getInitialBlockNumber() == 0)
        {
            // When the manifest starts at block 0 and has no block 0 yet, a removed placeholder is
            // appended first so block 1 lands at record 1; the recursive call passes the legacy
            // check because block 0 is then the very first record.
            BlockRecord zeroBlock = newRemovedRecord(0);
            addBlockRecord(zeroBlock);
            log.info("Block number 0 added. " + this);
        }

        // The placeholder above must be written before this line, because both records are staged
        // in the same writeRecordBuffer and the nested call would overwrite these bytes.
        fillRecord(blockRecord);
        addBlockRecord(blockNumber);
    }

    protected void fillRecord(BlockRecord blockRecord)
    {
        // Clear, write the long and then the byte, then flip, leaving exactly nine bytes ready for
        // the next record write.
        writeRecordBuffer.clear();
        writeRecordBuffer.putLong(blockRecord.getBdfPosition());
        writeRecordBuffer.put(blockRecord.getState());
        writeRecordBuffer.flip();
    }

    /**
     * Checked exception used only to carry a rejected record from fillGap back to
     * addExistingBlockRecord, where it is swallowed.
     */
    private static final class SkipInvalid extends Exception
    {
        private static final long serialVersionUID = 6572713627074243121L;
    }

    /**
     * This is the only public method that calls the {@link BlockManifest#fillGap(BlockRecord)} which will create fake
     * blocks to fill the gap. Only use it when adding in existing block records that might need fake block records in
     * them to keep them in sync with actual bdfs positions.
     */
    @Override
    public final synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException
    {
        try
        {
            // With last block 5 and an incoming block 9, fillGap appends removed blocks 6, 7 and 8
            // before block 9 is added; an incoming 5 or lower is counted in numSkipped and
            // dropped.
            fillGap(blockRecord);
            addBlockRecord(blockRecord);
        }
        catch (SkipInvalid ex)
        {
            // ignoring
        }
    }

    /*
     * Fills the gap between the last block and the given block with removed records
     */
    private final void fillGap(BlockRecord blockRecord) throws SkipInvalid, IOException
    {
        long blockNumber = blockRecord.getBlockNumber();
        long lastBlockNumber = getLastBlockNum();
        if (blockNumber <= lastBlockNumber)
        {
            log
                    .warn("BMF-ERROR: INVALID EXISTING BLOCK NUMBER!!! Skipping! " + blockRecord + ", lastBlockNumber="
                        + lastBlockNumber + ", " + this);
            numSkipped++;
            throw new SkipInvalid();
        }
        long diff = (blockNumber - lastBlockNumber);
        if (diff > 1)
        {
            // The limit is checked against the current count plus the whole gap before any padding
            // is written, so an oversized gap adds nothing.
            if ((getNumRecords() + diff) >= MAX_NUMBER_OF_RECORDS)
            {
                throw new BlockManifestRuntimeException(
                        "BMF-ERROR: MAX NUMBER OF RECORDS EXCEEDED!!! - blockNumber=" + blockNumber
                            + ", lastBlockNumber=" + lastBlockNumber + ", diff=" + diff + ", " + this);
            }

            if (log.isTraceEnabled())
            {
                log.trace("Filling block record gap - blockNumber=" + blockNumber + ", lastBlockNumber="
                        + lastBlockNumber + ", diff=" + diff + ", " + this);
            }

            // Runs diff - 1 times; for last 5 and incoming 9, diff is 4 and blocks 6, 7 and 8 are
            // created.
            for (long i = 1; i < diff; i++)
            {
                long removedBlockNumber = lastBlockNumber + i;
                BlockRecord removedRecord = newRemovedRecord(removedBlockNumber);
                addBlockRecord(removedRecord);
            }

        }
    }

    /**
     * Protected and not final, so a subclass can supply its own form of removed record for gap
     * filling.
     */
    protected BlockRecord newRemovedRecord(long removedBlockNumber) throws IOException
    {
        BlockRecord removedRecord = BlockRecord.newRemovedBlock(removedBlockNumber);
        return removedRecord;
    }

    protected final void addBlockRecord(long blockNumber) throws IOException
    {
        // Three checks in order: below the initial block, block 0 outside the legacy case, then
        // strict sequence.
        if (blockNumber < initialBlockNumber)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BLOCK NUMBER!!! TOO SMALL! - blockNumber="
                    + blockNumber + ", " + this);
        }

        if (blockNumber < 1)
        {
            /*
             * blockNumber 0 is only allowed as the very first record, for legacy support
             */
            if (blockNumber != 0 || getNumRecords() != 0)
            {
                throw new BlockManifestRuntimeException(
                        "BMF-ERROR: INVALID BLOCK NUMBER!!! - blockNumber=" + blockNumber + ", " + this);
            }

            log.info("Allowing blockNumber=0 for legacy support. " + this);
        }

        // Only the exact next number is accepted; with initial block 0 and three records, the next
        // block must be 3.
        if (blockNumber != getNextBlockNum())
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: BLOCK OUT OF ORDER, INVALID!!! - blockNumber="
                    + blockNumber + ", nextBlockNum=" + getNextBlockNum() + ", " + this);
        }
        // Appends the bytes already staged in writeRecordBuffer by fillRecord.
        super.writeRecordAtEnd();
    }

    @Override
    public final synchronized boolean removeBlock(long blockNumber) throws IOException
    {
        // Only the offset is applied here; a block outside the file becomes an out-of-range record
        // number, which remove turns into false.
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        return removeBlockForRecordNumber(recordNum);
    }

    @Override
    public final synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException
    {
        // The handler receives the block number rebuilt from the record number, not the record
        // number.
        boolean removed = remove(recordNumber);
        if (removed && handler != null)
        {
            handler.blockRemoved(getBlockNumberFromRecordNumber(recordNumber));
        }
        return removed;
    }

    /**
     * Marks a record as removed.
     */
    protected boolean remove(long recordNum) throws IOException
    {
        // exit early for invalid recordNum
        if (recordNum < 0 || recordNum >= numRecords)
        {
            return false;
        }

        // A negative position from the superclass is treated as not present, so nothing is
        // written.
        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition <= -1)
        {
            return false;
        }

        // fill the record buffer with the record removed state and write it out.
        writeRecordBuffer.clear();
        // A removed record has -2 in both the position and the state; removeReductionBlocks relies
        // on the -2 state to skip records already removed.
        writeRecordBuffer.putLong(-2L);
        writeRecordBuffer.put((byte) -2);
        writeRecordBuffer.flip();
        super.writeRecordAtPosition(recordPosition);
        return true;
    }

    /**
     * Sets the state for a record.
     */
    protected synchronized boolean setStateForRecordNumber(long recordNum, byte state) throws IOException
    {
        // exit early for invalid recordNum
        if (recordNum < 0 || recordNum >= numRecords)
        {
            return false;
        }

        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition <= -1)
        {
            return false;
        }
        // Writes only the state byte at offset 8 of the record, leaving the BDF position
        // unchanged.
        super.write(STATE_COL + recordPosition, state);
        return true;
    }

    protected synchronized byte getStateForRecordNumber(long recordNum) throws IOException
    {
        // exit early for invalid recordNum
        if (recordNum < 0 || recordNum >= numRecords)
        {
            // An invalid record yields state 0 rather than an exception.
            return 0x00;
        }

        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition <= -1)
        {
            return 0x00;
        }
        return super.get(STATE_COL + recordPosition);
    }

    /**
     * Overwrites the BDF position of a record. Only package level access.
     * 
     * @param bdfPosition
     * @throws IOException
     */
    synchronized boolean setBdfPostionForRecordNumber(long recordNum, long bdfPosition) throws IOException
    {
        // A negative position throws before the range check, so it throws even when recordNum is
        // out of range.
        if (bdfPosition < 0)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID BDF POSITION!!! bdfPosition=" + bdfPosition
                    + ", " + this);
        }
        // exit early for invalid recordNum
        if (recordNum < 0 || recordNum >= numRecords)
        {
            return false;
        }

        long recordPosition = getRecordPosition(recordNum);
        if (recordPosition <= -1)
        {
            return false;
        }
        // Overwrites only the first 8 bytes of the record; the state byte is kept.
        super.writeLong(BDF_POS_COL + recordPosition, bdfPosition);
        return true;
    }

    @Override
    public final synchronized boolean containsBlock(long blockNumber) throws IOException
    {
        // The block number is turned into a record number and the membership test is left to the
        // superclass.
        return containsRecordNumber(getRecordNumberFromBlockNumber(blockNumber));
    }

    /**
     * Get the index into the BDF for a certain block number.
     * 
     * @throws IOException
     */
    @Override
    public BlockRecord getBlockRecordIndex(long blockNum) throws IOException
    {

        BlockRecord blockRecord;
        // get the record number for this block number
        long recordNum = getRecordNumberFromBlockNumber(blockNum);

        // make sure it's in range
        if (recordNum < 0 || recordNum >= numRecords)
        {
            if (log.isTraceEnabled())
            {
                log.trace("BlockNumber NOT FOUND, invalid record number " + "blockNum=" + blockNum + ", recordNum="
                        + recordNum + ", " + this);
            }
            // Out of range gives null here, while getBlockRecordForRecordNum throws for the same
            // input.
            return null;
        }

        // The record's block number is derived from recordNum, so the check below can only fail if
        // getBlockRecordForRecordNum is overridden to return something else.
        blockRecord = getBlockRecordForRecordNum(recordNum);

        long foundBlockNum = blockRecord.getBlockNumber();
        if (blockNum != foundBlockNum)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED block record! blockNum=" + blockNum + ", "
                    + blockRecord + ", " + this);
        }
        return blockRecord;
    }

    @Override
    public final synchronized BlockRecord getBlockRecord(long blockNum) throws IOException
    {
        return getBlockRecordIndex(blockNum);
    }

    @Override
    public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException
    {
        if (recordNum < 0 || recordNum >= numRecords)
        {
            throw new BlockManifestRuntimeException("BMF-ERROR: INVALID RECORD NUMBER recordNum=" + recordNum + ", "
                    + this);
        }
        BlockRecord blockRecord = null;

        ByteBuffer record = getRecord(recordNum);

        // Read in the order fillRecord writes: the long position first, then the state byte.
        long bdfPos = record.getLong();
        byte state = record.get();
        long blockNumber = getBlockNumberFromRecordNumber(recordNum);

        blockRecord = new BlockRecord(blockNumber, bdfPos, state);

        return blockRecord;
    }

    @Override
    public final synchronized long verify(boolean deep, ProgressControl control) throws IOException
    {
        // Delegates the whole check to BlockManifestVerify while holding this instance's lock.
        return BlockManifestVerify.verify(this, control);
    }

    @Override
    public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException
    {
        // truncate every record after the record of blockNumber
        super.truncateRecordsFromRecordNum(getRecordNumberFromBlockNumber(blockNumber + 1));
    }

    @Override
    public final synchronized long getLastBlockNum() throws IOException
    {
        // Derived from the record count; with initial block 100 and no records this is 99, and
        // with 3 records it is 102.
        return (initialBlockNumber + getNumRecords() - 1);
    }

    @Override
    public final synchronized long getNextBlockNum() throws IOException
    {
        // With initial block 0 and no records the last block is -1, so the next block is 0; with
        // initial block 100 and no records it is 100.
        long lastBlockNum = getLastBlockNum();
        // with no records the last block number can be negative
        return (lastBlockNum >= 0) ? (1 + lastBlockNum) : 0;
    }

    protected final long getBlockNumberFromRecordNumber(long recordNumber)
    {
        return initialBlockNumber + recordNumber;
    }

    /**
     * Converts a block number into its record number.
     */
    protected final long getRecordNumberFromBlockNumber(long blockNumber)
    {
        return blockNumber - initialBlockNumber;
    }

    @Override
    /**
     * This method iterates through every record and will return a total count of non removed records
     */
    public final synchronized long getNumberOfNonRemovedRecords() throws IOException
    {
        int total = 0;
        // Reads and decodes every record, so the cost grows with the file size.
        for (long recordNum = 0; recordNum < numRecords; recordNum++)
        {
            BlockRecord block = getBlockRecordForRecordNum(recordNum);
            if (!block.isRemoved())
            {
                total++;
            }
        }
        return total;
    }

    @Override
    public final synchronized byte[] generateChecksum() throws IOException
    {
        return generateChecksum(getNumRecords());
    }

    /**
     * @param nRecords
     * @return checksum value for number of records given
     */
    private byte[] generateChecksum(long nRecords) throws IOException
    {
        // Uses the com.twmacinta MD5 implementation; the digest is taken after every requested
        // record has been fed in.
        MD5 md5 = new MD5();
        populateChecksum(nRecords, md5);
        return md5.getValue();
    }

    @Override
    public final synchronized void populateChecksum(MD5 md5) throws IOException
    {
        long numRecords = getNumRecords();
        populateChecksum(numRecords, md5);
    }

    private void populateChecksum(long numRecords, MD5 md5) throws IOException
    {
        for (long i = 0; i < numRecords; i++)
        {
            ByteBuffer record = getRecord(i);
            // Feeds each record's backing array in record order, so the digest depends on both the
            // record contents and their order.
            md5.update(record.array());
        }
    }

    @Override
    public final synchronized void dumpBMF(long timestamp) throws IOException
    {
        // Writes to the manifest path plus "." + timestamp + ".csv".
        dumpBMF("." + timestamp + CSV_EXT);
    }

    @Override
    public final synchronized void dumpBMF(String ext) throws IOException
    {
        // The finally block closes the stream even when dumping fails partway.
        FileOutputStream out = new FileOutputStream(getPath() + ext);
        try
        {
            dumpBMF(null, out);
            out.flush();
        }
        finally
        {
            out.close();
        }
    }

    public final synchronized void dumpBMFToLog() throws IOException
    {
        // A null stream means the lines go only to the log.
        dumpBMF(log, null);
    }

    public final synchronized void dumpBMF(Logger logger, OutputStream out) throws IOException
    {
        // Progress messages always go to the class logger; the logger argument receives only the
        // CSV lines.
        log.info("Staring dumping BMF");
        Stopwatch st = new Stopwatch();
        long numRecords = getNumRecords();
        dumpHeader(logger, out);
        for (long i = 0; i < numRecords; i++)
        {
            // Logs progress every 100000 records, starting with record 0.
            if (i % 100000 == 0)
            {
                log.info("... dumping BMF: " + i + "/" + numRecords);
            }
            dumpRecord(logger, out, i);
        }
        log.info("DONE dumping BMF " + st);
    }

    @Override
    public void dumpHeader(Logger log, OutputStream out) throws IOException
    {
        // Column order of the CSV; each row comes from toBMFRecordString.
        dump(log, out, "blockNumber,bdfPosition,state");
    }

    private void dumpRecord(Logger log, OutputStream out, long recordNum) throws IOException
    {
        BlockRecord block = getBlockRecordForRecordNum(recordNum);
        dump(log, out, block.toBMFRecordString());
    }

    protected final void dump(Logger log, OutputStream out, String line) throws IOException
    {
        // only log it if not disabled
        if (log != null)
        {
            log.info(line);
        }

        if (out != null)
        {
            // Encodes with the platform default charset and ends each line with a newline.
            out.write((line + "\n").getBytes());
        }
    }

    @Override
    public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException
    {
        long recordNum = getRecordNumberFromBlockNumber(blockNumber);
        // The boolean result is ignored, so an unknown block number leaves the file unchanged
        // without any error.
        setStateForRecordNumber(recordNum, keepState);
    }

    /**
     * Marks every non-removed record whose state is not keepState as removed.
     */
    @Override
    public final synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException
    {
        long numRemoved = 0;
        long numRecords = getNumRecords();
        File path = getPath();

        Stopwatch st = new Stopwatch();
        log.info("Start marking BMF for reduction. numRecords=" + numRecords + ", keepState=" + keepState + "; "
                + path);

        for (long recordNum = 0; recordNum < numRecords; recordNum++)
        {
            // The progress control is advanced once per record, whether or not that record is
            // removed.
            control.increment();
            byte state = getStateForRecordNumber(recordNum);
            // For example, with keepState 1, a record in state 0 is removed, one in state 1 is
            // kept, and one already at -2 is left alone. Removal here does not notify the handler.
            if (state > -2 && state != keepState)
            {
                remove(recordNum);
                numRemoved++;
            }

            // Logs progress every 100000 records, skipping record 0.
            if (recordNum % 100000 == 0 && recordNum > 0)
            {
                log.info("... marking BMF for reduction " + recordNum + "/" + numRecords + ", numRemoved="
                        + numRemoved + ", keepState=" + keepState + "; " + path);
            }
        }
        log.info("DONE marking BMF for reduction. time(ms)=" + st.stop() + ", numRemoved=" + numRemoved
                + ", numRecords=" + numRecords + ", keepState=" + keepState + "; " + path);
        return numRemoved;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        // The closing bracket is appended after the superclass text and this class's fields.
        buffer.append(super.toString());
        buffer.append(", initialBlockNumber = ").append(initialBlockNumber);
        if (numSkipped > 0)
        {
            buffer.append(", numSkipped = ").append(numSkipped);
        }
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Overwrites the record at recordNum; requires the "TESTING ONLY" system property.
     */
    @Override
    public void writeBlockRecordForRecordNumber(BlockRecord blockRecord, long recordNum) throws IOException
    {
        SystemProperties.getRequired("TESTING ONLY");

        fillRecord(blockRecord);
        // Overwrites the record in place from the buffer staged by fillRecord, without the order
        // checks that apply to appends.
        super.writeRecordForRecordNumber(recordNum);
    }
}
