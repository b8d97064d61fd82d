/*
 * Checks one block record's fields against fixed limits and throws BadBlock, with a flag naming
 * the failed check, at the first value out of range. Removed records are skipped. Checks run in
 * order: block number, state, then the SourceBlock fields, then the BackupBlock fields. Callers
 * can inspect the flags to decide how to deal with the record.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Confirms a BlockRecord is not corrupted based on it's values. If it's corrupted, throws a BadBlock exception.
 */
public class BlockConfirmation {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; applies to both source and backup lengths.
     */
    public static final int MAX_BLOCK_LEN = 5 * 1024 * 1024; // 5 MB

    // 1 PB
    public static final long MAX_BLOCK_POS = 1024L * 1024L * 1024L * 1024L * 1024L;

    private static final Logger log = Logger.getLogger(BlockConfirmation.class.getName());

    /**
     * recordNum and path are used only for the block-number exception and for logging. Each
     * failure throws a fresh BadBlock with a single flag set, so later checks are not reached.
     */
    public static void confirmBlock(BlockRecord block, long recordNum, File path) throws IOException, BadBlock {
        if (block.isRemoved()) {
            return; // don't bother to check removed blocks, since they don't matter
        }

        // Block numbers must be positive; only the first record may have block number 0.
        long blockNumber = block.getBlockNumber();
        // For example, block number 0 at record 0 passes with an info log, block number 0 at
        // record 5 throws, and -4 throws at any record.
        if (blockNumber < 1) {
            if (blockNumber != 0 || recordNum != 0) {
                if (log.isTraceEnabled()) {
                    log.trace("confirmBlock: WARNING> NEGATIVE block! " + block + "; " + path);
                }
                throw new BadBlock().setBadBlockNum(true);
            } else {
                log.info("confirmBlock: Skipping blockNumber 0 because it is the first record. " + path);
            }
        }

        // For the state value to be valid, we must have a value between 0 and 2.
        // Otherwise, we have a bad state and we need to report it for deletion/repair.
        byte state = block.getState();
        if (state < 0 || state > 2) {
            if (log.isTraceEnabled()) {
                log.trace("confirmBlock: WARNING> INVALID state! " + block + "; " + path);
            }
            throw new BadBlock().setBadState(true);
        }

        // Source blocks need a length within range and a type of at least -1.
        if (block instanceof SourceBlock) {
            SourceBlock sb = (SourceBlock) block;
            long srcLength = sb.getSourceLength();
            // Accepts 1 through MAX_BLOCK_LEN inclusive; a zero-length source is rejected.
            if (srcLength < 1 || srcLength > MAX_BLOCK_LEN) {
                if (log.isTraceEnabled()) {
                    log.trace("confirmBlock: WARNING> INVALID block length block! " + block + "; " + path);
                }
                throw new BadBlock().setBadSourceLen(true);
            }
            if (sb.getType() < -1) {
                if (log.isTraceEnabled()) {
                    log.trace("confirmBlock: WARNING> INVALID type! " + block + "; " + path);
                }
                throw new BadBlock().setBadType(true);
            }
        }

        if (block instanceof BackupBlock) {
            BackupBlock bb = (BackupBlock) block;
            long backupLength = bb.getBackupLength();
            if (backupLength < 1 || backupLength > MAX_BLOCK_LEN) {
                if (log.isTraceEnabled()) {
                    log.trace("confirmBlock: WARNING> INVALID block backup length! " + block);
                }
                throw new BadBlock().setBadBackupLen(true);
            }
            long backupPos = bb.getBdfPosition();
            // Position 0 is accepted and MAX_BLOCK_POS itself is accepted; only values outside
            // that range fail.
            if ((backupPos < 0) || (backupPos > MAX_BLOCK_POS)) {
                if (log.isTraceEnabled()) {
                    log.trace("confirmBlock: WARNING> INVALID data file position! " + block);
                }
                throw new BadBlock().setBadBackupPos(true);
            }
        }
    }

    /**
     * Carries no message. Each setter returns this so a flag can be set inside the throw
     * expression, and toString reports every flag.
     */
    public static final class BadBlock extends Exception {

        private static final long serialVersionUID = 820706446851730397L;

        private boolean badBlockNum;

        private boolean badState;

        private boolean badType;

        private boolean badSourceLen;

        private boolean badBackupLen;

        private boolean badBackupPos;

        private boolean badBlockNumSequence;

        public boolean isBadBlockNum() {
            return badBlockNum;
        }

        public BadBlock setBadBlockNum(boolean badBlockNum) {
            this.badBlockNum = badBlockNum;
            return this;
        }

        public BadBlock setBadState(boolean badState) {
            this.badState = badState;
            return this;
        }

        public boolean isBadState() {
            return badState;
        }

        public boolean isBadType() {
            return badType;
        }

        public BadBlock setBadType(boolean badType) {
            this.badType = badType;
            return this;
        }

        public boolean isBadSourceLen() {
            return badSourceLen;
        }

        public BadBlock setBadSourceLen(boolean badSourceLen) {
            this.badSourceLen = badSourceLen;
            return this;
        }

        public boolean isBadBackupLen() {
            return badBackupLen;
        }

        public BadBlock setBadBackupLen(boolean badBackupLen) {
            this.badBackupLen = badBackupLen;
            return this;
        }

        public boolean isBadBackupPos() {
            return badBackupPos;
        }

        public BadBlock setBadBackupPos(boolean badBackupPos) {
            this.badBackupPos = badBackupPos;
            return this;
        }

        public boolean isBadBlockNumSequence() {
            return badBlockNumSequence;
        }

        public BadBlock setBadBlockNumSequence(boolean badBlockNumSequence) {
            this.badBlockNumSequence = badBlockNumSequence;
            return this;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("BadBlock[");
            buffer.append("badBlockNum = ").append(badBlockNum);
            buffer.append(", badState = ").append(badState);
            buffer.append(", badType = ").append(badType);
            buffer.append(", badSourceLen = ").append(badSourceLen);
            buffer.append(", badBackupLen = ").append(badBackupLen);
            buffer.append(", badBackupPos = ").append(badBackupPos);
            buffer.append(", badBlockNumSequence = ").append(badBlockNumSequence);
            buffer.append("]");
            return buffer.toString();
        }

    }

}
