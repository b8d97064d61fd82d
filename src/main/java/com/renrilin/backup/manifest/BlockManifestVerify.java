/*
 * Checks a block manifest record by record, removing each live record that fails
 * BlockConfirmation.confirmBlock or breaks the rising order of block numbers, and returns how many
 * it removed. verify carries the last two accepted block numbers through the loop. It calls
 * confirmJump to look ahead when a number leaps too far, and confirmJump rejects the record by
 * throwing BadBlock, which verify handles like any failed confirmation. Removals go straight to
 * the manifest while it is being walked, and are counted by reason for one summary log line.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.version1.IBlockManifestVersion1;
import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BlockManifestVerify {

    private static final Logger log = Logger.getLogger(BlockManifestVerify.class.getName());

    /**
     * control may be null; when given, check runs before every record and increment advances once
     * per record, removed ones included.
     */
    public static long verify(IBlockManifest bmf, ProgressControl control) throws IOException {
        File path = bmf.getPath();
        log.info("Start verifying BMF. " + path);
        Stopwatch st = new Stopwatch();
        long numBlocks = 0, numBlocksRemoved = 0;
        long numBadBlockNum = 0, numBadState = 0, numBadType = 0, numBadSourceLen = 0, numBadBackupLen = 0,
            numBadBackupPos = 0, numBadSequence = 0, numOutOfOrder = 0, numAnomalies = 0;
        long numRecords = bmf.getNumRecords();
        log.info("verify: numRecords=" + numRecords + "; " + path);
        // The previous* values hold the last two accepted block numbers and the record of the last
        // one, with -1 meaning none yet. numSincePrevious counts the records read since the last
        // accepted block.
        long previousBlockNum = -1, previousRecordNum = -1, previousPreviousBlockNum = -1, numSincePrevious = 0;
        for (long recordNum = 0; recordNum < numRecords; recordNum++) {
            numSincePrevious++;
            if (control != null) {
                control.check();
                control.increment();
            }
            if (recordNum % 100000 == 0 && recordNum > 0)
                log.info("... verifying BMF " + recordNum + "/" + numRecords + "; " + path);
            BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
            long blockNumber = block.getBlockNumber();
            // Removed records are skipped without being counted. For a version 1 manifest, a
            // removed-looking record whose block number is not POSITION_REMOVED is removed again
            // first.
            if (block.isRemoved()) {
                if (bmf instanceof IBlockManifestVersion1 && blockNumber != BlockRecord.POSITION_REMOVED)
                    bmf.removeBlockForRecordNumber(recordNum);
                continue;
            }
            numBlocks++;
            try {
                BlockConfirmation.confirmBlock(block, recordNum, path);
                // A leap of more than 100 plus the records read since the last accepted block
                // starts a look-ahead. After block 500 the next record may hold up to 601, but 700
                // calls confirmJump, which throws if later blocks don't follow on from 700.
                if (previousBlockNum > 0 && blockNumber > previousBlockNum + numSincePrevious + 100) {
                    confirmJump(bmf, control, block, recordNum, numRecords);
                }
                if (blockNumber <= previousBlockNum) {
                    // A number not above the previous one is rejected as out of order, unless it
                    // lies just after the block before the previous one. In that case the previous
                    // block is taken as the stray. For example, with 5000 as the first accepted
                    // block (previousPreviousBlockNum still -1) and now 3, 3 lies between -1 and
                    // 99, so the record holding 5000 is removed and 3 is kept.
                    boolean previousIsAnAnomaly =
                        blockNumber > previousPreviousBlockNum && blockNumber < (100 + previousPreviousBlockNum);
                    if (!previousIsAnAnomaly) {
                        if (log.isTraceEnabled())
                            log.trace("verify: WARNING> Removing OUT OF ORDER block! blockNumber=" + blockNumber
                                + ", previousBlockNum=" + previousBlockNum + "; " + path);
                        numOutOfOrder++;
                        throw new BlockConfirmation.BadBlock();
                    }
                    log.warn("verify: WARNING> Removing previous ANOMALY block! blockNumber=" + blockNumber
                        + ", previousBlockNum=" + previousBlockNum + ", previousPreviousBlockNum="
                        + previousPreviousBlockNum + ", previousRecordNum=" + previousRecordNum + "; " + path);
                    bmf.removeBlockForRecordNumber(previousRecordNum);
                    numAnomalies++;
                    numBlocksRemoved++;
                    previousBlockNum = previousPreviousBlockNum;
                }
                previousPreviousBlockNum = previousBlockNum;
                previousBlockNum = blockNumber;
                previousRecordNum = recordNum;
                numSincePrevious = 0;
            } catch (BlockConfirmation.BadBlock br) {
                if (br.isBadBlockNum())
                    numBadBlockNum++;
                else if (br.isBadState())
                    numBadState++;
                else if (br.isBadType())
                    numBadType++;
                else if (br.isBadSourceLen())
                    numBadSourceLen++;
                else if (br.isBadBackupLen())
                    numBadBackupLen++;
                else if (br.isBadBackupPos())
                    numBadBackupPos++;
                else if (br.isBadBlockNumSequence()) numBadSequence++;
                bmf.removeBlockForRecordNumber(recordNum);
                numBlocksRemoved++;
            }
        }
        Level level = numBlocksRemoved > 0 ? Level.WARN : Level.INFO;
        log.log(level, "DONE verifying BMF" + " - time(ms)=" + st.stop() + ", numRecords=" + numRecords + ", numBlocks="
            + numBlocks + ", numBlocksRemoved=" + numBlocksRemoved + ", numBadBlockNum=" + numBadBlockNum
            + ", numBadState=" + numBadState + ", numBadType=" + numBadType + ", numBadSourceLen=" + numBadSourceLen
            + ", numBadBackupLen=" + numBadBackupLen + ", numBadBackupPos=" + numBadBackupPos + ", numBadSequence="
            + numBadSequence + ", numOutOfOrder=" + numOutOfOrder + ", numAnomalies=" + numAnomalies + ", " + bmf);
        return numBlocksRemoved;
    }

    /**
     * Finds the first later record that is not removed and passes confirmBlock; records that fail
     * are passed over. That record's number must be above the jumped-to number and below it plus
     * 100 plus the removed records passed. Example: a jump to 700 past two removed records accepts
     * 701 through 801, while 650 or 802 throws. If no such record exists, the jump stands.
     */
    private static void confirmJump(IBlockManifest bmf, ProgressControl control, BlockRecord block, long recordNum,
        long numRecords) throws IOException, BlockConfirmation.BadBlock {
        File path = bmf.getPath();
        long blockNumber = block.getBlockNumber();
        long numRemoved = 0;
        for (long l = recordNum + 1; l < numRecords; l++) {
            if (control != null) {
                control.check();
            }
            BlockRecord testBlock = bmf.getBlockRecordForRecordNum(l);
            if (testBlock.isRemoved()) {
                numRemoved++;
                continue;
            }
            try {
                BlockConfirmation.confirmBlock(testBlock, l, path);
            } catch (BlockConfirmation.BadBlock e) {
                continue;
            }
            long testBlockNumber = testBlock.getBlockNumber();
            boolean ok = testBlockNumber > blockNumber && testBlockNumber < blockNumber + numRemoved + 100;
            if (!ok) {
                if (log.isTraceEnabled())
                    log.trace("confirmJump: WARNING> INVALID block sequence! block=" + block + ", testBlock="
                        + testBlock + "; " + path);
                throw new BlockConfirmation.BadBlock().setBadBlockNumSequence(true);
            }
            return;
        }
    }
}
