/*
 * Appends backup block records to a data file after a 256-byte header and reads them back by
 * position. Each record is a fixed 53-byte part (block number, source length, weak checksum,
 * source MD5, type, backup length, backup MD5) followed by the backup bytes. addBackupData writes
 * at the current data size and records that position on the BackupData, and callers later pass it
 * back in a BlockRecord. The getters treat removed records or negative positions as removed
 * blocks, parse the fixed part through a shared read buffer and cross-check the stored block
 * number. validateBackupBlock range-checks a parsed block and, when given a restore tool,
 * test-restores its data.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.logging.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A BlockDataFile stores all of the encrypted user data for blocks in a manifest.
 * Data is stored in log format. Two blocks with the same block number can exist in a BlockDataFile.
 * Lookup of the backup data is performed using the BlockRecord which has the position of the data
 * in the manifest.
 */
public class BlockDataFile extends DataFile {

    /**
     * Passing this as the expected block number to the private getBackupBlock skips the check that
     * the stored block number matches, since that check is guarded by Long.MIN_VALUE.
     */
    public static final long BDF_UNKNOWN_BLOCK_NUMBER = Long.MIN_VALUE;

    /**
     * Reads reject any position below this offset, and it is the only position where block number
     * 0 is accepted when storing.
     */
    public static final int BDF_HEADER_SIZE = 256;

    /**
     * Byte offsets within the fixed part; they must match the put order in storeBackupData, while
     * getBackupBlock reads the fields sequentially rather than through these offsets.
     */
    static final int BLOCK_NUMBER_COL = 0; // long (8 bytes)
    static final int BACKUP_MD5_COL = 37; // byte[]{16}

    static final int BLOCK_NUMBER_SIZE = 8;

    static final int BACKUP_MD5_SIZE = 16;

    static final int SOURCE_LENGTH_COL = 8;
    static final int SOURCE_LENGTH_SIZE = 4;
    static final int SOURCE_WEAK_COL = 12;
    static final int SOURCE_WEAK_SIZE = 4;
    static final int SOURCE_MD5_COL = 16;
    static final int SOURCE_MD5_SIZE = 16;

    /**
     * Lets getBackupLength read only the length field without parsing the whole fixed part: 8 + 4
     * + 4 + 16 + 1 = 33.
     */
    static final int BACKUP_LEN_COL = 33;
    static final int TYPE_COL = 32;

    static final int TYPE_SIZE = 1;

    static final int BACKUP_LENGTH_SIZE = 4;

    /** block number + source length + source weak checksum + source md5 + type + backup length + backup md5 */
    public static final int BACKUP_FIXED_SIZE = BLOCK_NUMBER_SIZE + SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE
        + SOURCE_MD5_SIZE + TYPE_SIZE + BACKUP_LENGTH_SIZE + BACKUP_MD5_SIZE;

    private static final Logger log = Logger.getLogger(BlockDataFile.class.getName());

    /**
     * Both buffers are sized to exactly the 53-byte fixed part (8+4+4+16+1+4+16) and are reused
     * for every record, so each call overwrites what the previous one left in them.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);
    private final ByteBuffer writeBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);

    public BlockDataFile(String path) {
        super(path, BDF_HEADER_SIZE);
    }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
        super.open();
        return this;
    }

    /**
     * Store the backup block at the end of the file. Handles the case of storing a block number for the first time
     * the
     * same as when it logically replaces a block that already existed in the data file (just at a different place in
     * the
     * data file).
     */
    public final void addBackupData(BackupData backupData) throws IOException {
        // Appending at the current data size means a replaced block leaves its old record in
        // place; only the BlockRecord holding the new position decides which copy is read.
        long bdfPosition = getDataSize();
        storeBackupData(backupData, bdfPosition);
    }

    final void storeBackupData(BackupData backupData, long bdfPosition) throws IOException {
        // Only positions above zero are accepted here; the read path applies the stricter lower
        // bound of BDF_HEADER_SIZE.
        if (bdfPosition <= 0L) {
            throw new BlockManifestRuntimeException("INVALID BDF POSITION WHEN STORING!!" //
                + " bdfPosition=" + bdfPosition //
                + ",  backupData=" + backupData + ", " + this);
        }

        long blockNumber = backupData.getBlockNumber();
        if (blockNumber <= 0L) {
            // Block number 0 is tolerated only as the very first record, at offset 256; any
            // negative number, or 0 at any other position, throws.
            if (blockNumber == 0L && bdfPosition == BDF_HEADER_SIZE) {
                if (log.isDebugEnabled()) log.debug("Legacy support for blockNumber=0. " + this);
            } else {
                throw new BlockManifestRuntimeException("INVALID BLOCK NUMBER WHEN STORING!!" //
                    + " bdfPosition=" + bdfPosition + ", blockNumber=" + blockNumber //
                    + ",  backupData=" + backupData + ", " + this);
            }
        }

        ByteBuffer dataBuffer = backupData.getDataBuffer();
        int backupLength = backupData.getBackupLength();
        // The payload written is everything from the buffer's position to its limit, so it must
        // equal the backup length stored in the fixed part, or later reads would fetch the wrong
        // number of bytes.
        int rem = dataBuffer.remaining();
        if (backupLength != rem) {
            throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining WHEN STORING!!" //
                + " bdfPosition=" + bdfPosition //
                + ",  backupData=" + backupData + ", " + this);
        }

        ((Buffer) writeBuffer).clear();

        writeBuffer.putLong(blockNumber); // 0

        writeBuffer.putInt(backupData.getSourceLength()); // 8
        writeBuffer.putInt(backupData.getSourceWeakChecksum()); // 12
        // The checksum arrays are written whole, so each is expected to be 16 bytes; any other
        // size would shift the following fields or overflow the 53-byte buffer.
        writeBuffer.put(backupData.getSourceStrongChecksum().array()); // 16

        writeBuffer.put(backupData.getType()); // 32

        writeBuffer.putInt(backupLength); // 33
        writeBuffer.put(backupData.getBackupChecksum().array()); // 37
        ((Buffer) writeBuffer).flip();
        // Fixed part first, payload right after it: a record at 256 with backupLength 100 has its
        // payload at 309 and ends at 409.
        write(writeBuffer, bdfPosition);
        write(dataBuffer, BACKUP_FIXED_SIZE + bdfPosition);
        // The position is set on the BackupData only after both writes have returned.
        backupData.setBdfPosition(bdfPosition);
    }

    public final BackupBlock getBackupBlock(BlockRecord blockRecord) throws IOException {
        // A removed record or a position of -1 or less yields a removed-block placeholder without
        // touching the file.
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1L) {
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
        return getBackupBlock(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
    }

    private final BackupBlock getBackupBlock(long position, long blockNumber, byte state) throws IOException {
        // Positions inside the header cannot hold a record, so BadBlockException is thrown instead
        // of parsing header bytes as a block.
        if (position < BDF_HEADER_SIZE) {
            throw new BadBlockException("INVALID BDF POSITION!" //
                + " blockNumber=" + blockNumber//
                + ", bdfPosition=" + position//
                + ", state=" + state);
        }
        // The returned buffer is the shared readBuffer, so every field is pulled out before
        // anything else reads through it.
        ByteBuffer buf = getFixedPortionAtPosition(position, blockNumber, state);
        long blockNumFromFile = buf.getLong(); // 0
        int sourceLen = buf.getInt(); // 8
        int sourceWeak = buf.getInt(); // 12
        byte[] sourceMD5 = new byte[SOURCE_MD5_SIZE];
        buf.get(sourceMD5); // 16
        byte type = buf.get(); // 32
        int backupLen = buf.getInt(); // 33
        byte[] backupMD5 = new byte[BACKUP_MD5_SIZE];
        buf.get(backupMD5); // 37

        BackupBlock block = new BackupBlock(blockNumFromFile, sourceLen, sourceWeak, new MD5Value(sourceMD5), state,
                                            type, position, backupLen, new MD5Value(backupMD5));
        // The block is built before this check so the exception message can show what was actually
        // parsed at that position.
        if (Long.MIN_VALUE != blockNumber && blockNumFromFile != blockNumber) {
            throw new BadBlockException("INVALID BLOCK DATA!" //
                + " blockNumber=" + blockNumber//
                + ", blockNumFromFile=" + blockNumFromFile//
                + ", built block=" + block);
        }
        return block;
    }

    /**
     * Get the backup length with checks for if the block is valid or removed. Return 0 if removed, since there is no
     * data stored in that case.
     */
    public final int getBackupLength(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1L) {
            return 0;
        }
        long bdfPosition = blockRecord.getBdfPosition();
        // Reads just the 8-byte block number and then the 4-byte length at offset 33, not the
        // whole fixed part.
        long blockNumFromFile = super.getLong(bdfPosition);
        if (blockNumFromFile != blockRecord.getBlockNumber()) {
            log.warn("getBackupLength(): INVALID BLOCK DATA!" //
                + " blockNumber=" + blockRecord.getBlockNumber()//
                + ", blockNumFromFile=" + blockNumFromFile//
                + ", " + this);
            // Unlike getBackupBlock, a block number mismatch here is only logged and reported as
            // length 0 rather than thrown.
            return 0;
        }
        return super.getInt(bdfPosition + BACKUP_LEN_COL);
    }

    private ByteBuffer getFixedPortionAtPosition(long position, long blockNumber, byte state) throws IOException {
        ((Buffer) readBuffer).clear();
        // A read near the end of the file can return fewer than 53 bytes; after flip, remaining()
        // is the count actually read, which is checked below.
        super.get(readBuffer, position);
        ((Buffer) readBuffer).flip();
        if (readBuffer.remaining() != BACKUP_FIXED_SIZE) {
            throw new BadBlockException("INCOMPLETE BACKUP BLOCK RECORD!" //
                + " position=" + position //
                + ", blockNumber=" + blockNumber //
                + ", state=" + state //
                + ", readBuffer=" + readBuffer);
        }
        return readBuffer;
    }

    public final BackupData getBackupData(BlockRecord blockRecord) throws IOException {
        if (blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1L) {
            return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
        }
        return getBackupData(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
    }

    private final BackupData getBackupData(long position, long blockNumber, byte state) throws IOException {
        BackupBlock block = getBackupBlock(position, blockNumber, state);
        return getBackupData(block);
    }

    private final BackupData getBackupData(BackupBlock block) throws IOException {
        int backupLength = block.getBackupLength();
        // Lengths outside 1 to 5242880 are rejected before the byte array is allocated, so a
        // corrupt length field never sizes the allocation.
        if (backupLength < 1 || backupLength > 5242880) {
            throw new BadBlockException("INVALID BLOCK LENGTH! block=" + block);
        }
        byte[] data = getBytes(backupLength, block.getBdfPosition() + BACKUP_FIXED_SIZE);
        return new BackupData(block, ByteBuffer.wrap(data));
    }

    /**
     * Checks the block's fields and, when a restore tool is given, that its data can be restored.
     *
     * @throws CorruptBlockRecordException
     */
    public void validateBackupBlock(BackupBlock block, RestoreTool restoreTool, boolean repairMode)
            throws CorruptBlockRecordException {
        long blockNumber = block.getBlockNumber();
        int sourceLength = block.getSourceLength();
        byte type = block.getType();
        int backupLength = block.getBackupLength();
        // Block number 0 passes here, consistent with the legacy case allowed when storing.
        boolean validBlockNumber = isValidLong(blockNumber, 0L, Long.MAX_VALUE);
        boolean validSourceLength = isValidInt(sourceLength, 0, 5242880);
        // The range 0 to 127 only excludes negative type bytes; the type must also map to a cipher
        // code in BlockType.
        boolean validType = isValidByte(type, (byte) 0, (byte) 127) && isValidCipher(type);
        // A backup length of 0 passes this check; with a restore tool, getBackupData then rejects
        // it and the block is reported corrupt through the catch below.
        boolean validBackupLength = isValidInt(backupLength, 0, 5242880);

        boolean valid = validBlockNumber && validSourceLength && validType && validBackupLength;
        if (!valid) {
            String msg = null;
            // In repair mode nothing is logged and the exception carries a null message.
            if (!repairMode) {
                StringBuilder m = new StringBuilder();
                m.append(", validBlockNumber = ").append(validBlockNumber);
                m.append(", validSourceLength = ").append(validSourceLength);
                m.append(", validType = ").append(validType);
                m.append(", validBackupLength = ").append(validBackupLength);
                msg = "CORRUPT BMF ENTRY " + block + m.toString() + ", " + this;
                log.warn(msg);
            }
            throw new CorruptBlockRecordException(msg, block);
        }

        if (restoreTool != null) {
            try {
                BackupData backupData = getBackupData(block);
                // Restoring the data through the tool checks that it can actually be processed;
                // any exception raised on the way becomes a CorruptBlockRecordException.
                restoreTool.restoreBackupData(backupData, new RestoreTool.RestoreBlockHandler(true, true), false);
                log.info("DECRYPTED BLOCK! block=" + block + ", " + this);
            } catch (Exception e) {
                String msg = null;
                if (!repairMode) {
                    msg = "FAILED! block=" + block + ", " + e + ", " + this;
                    log.info(msg);
                }
                throw new CorruptBlockRecordException(msg, block);
            }
        }
    }

    private static boolean isValidLong(long val, long min, long max) {
        return val >= min && val <= max;
    }

    private static boolean isValidInt(int val, int min, int max) {
        return val >= min && val <= max;
    }

    private static boolean isValidByte(byte val, byte min, byte max) {
        return val >= min && val <= max;
    }

    /**
     * Validity is inferred from whether BlockType.getCipherCode throws a RuntimeException for this
     * type.
     */
    private static boolean isValidCipher(byte type) {
        boolean ok = false;
        try {
            BlockType.getCipherCode(type);
            ok = true;
        } catch (RuntimeException e) {
            // do nothing
        }
        return ok;
    }

    /**
     * Carries the offending record so callers can act on it; validateBackupBlock passes the
     * BackupBlock being checked.
     */
    public static final class CorruptBlockRecordException extends IOException {
        private static final long serialVersionUID = 8532351199735180592L;

        private final BlockRecord blockRecord;

        public CorruptBlockRecordException(String msg, BlockRecord blockRecord) {
            super(msg);
            this.blockRecord = blockRecord;
        }

        public BlockRecord getBlockRecord() {
            return blockRecord;
        }
    }

}
