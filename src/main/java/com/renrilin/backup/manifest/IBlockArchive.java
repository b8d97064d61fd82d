/*
 * Extends the block manifest with archive operations: reading backup data by record number or
 * offset, reporting sizes, and compacting under a rule and a validator. The three rule constants
 * are shared instances created from BlockArchive's nested rule classes, two of them given scrap
 * fractions of .50 and .25.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.io.ControlException;
import com.renrilin.io.ProgressControl;

import java.io.IOException;

public interface IBlockArchive extends IBackupBlockManifest {

    interface IBlockValidator {

        /**
         * Outcomes a validator reports for one piece of backup data.
         */
        public enum Result {
            OK, BACKUP_CHECKSUM_FAILED, SOURCE_CHECKSUM_FAILED, RESTORE_FAILED,
        }

        public Result validate(BackupData backupData) throws IOException;

    }

    public interface CompactBlocksRule {

        public boolean isChecksumBlocks();

        public boolean shouldCompact(IBlockArchive blockArchive, CompactStats stats) throws IOException;

    }

    public static final CompactBlocksRule COMPACT_NOW = new BlockArchive.CompactBlocksNowRule();

    public static final CompactBlocksRule COMPACT_50_PERCENT_SCRAP =
        new BlockArchive.CompactBlocksPercentScrapRule(.50);

    public static final CompactBlocksRule COMPACT_25_PERCENT_SCRAP =
        new BlockArchive.CompactBlocksPercentScrapRule(.25);

    public long getTotalBackupLength() throws IOException;

    public BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException;

    public long getBlockDataFileSize() throws IOException;

    /**
     * Works with the rule, validator and stats passed in, and can end with ControlException as
     * well as IOException.
     */
    public void compact(CompactBlocksRule rule, IBlockValidator blockValidator, CompactStats compactStats,
        ProgressControl control) throws ControlException, IOException;

    public BlockArchiveCompactInfo getCompactInfo() throws IOException;

    public BackupData getBackupData(long blockOffset) throws IOException;

    public long getBlockDataFileLength();

}
