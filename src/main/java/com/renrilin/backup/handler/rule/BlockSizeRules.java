package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

/**
 * Picks the block size for a file by its length: the standard size below the config's
 * largeFileBytes, the large size below its veryLargeFileBytes, the very large size from there. A
 * bigger size still searches at the standard size, so blocks saved earlier at that size are found.
 */
public class BlockSizeRules {

    public static BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
        int blockSize = bc.blockSize.getValue();
        if (fileLength >= bc.veryLargeFileBytes.getValue()) {
            return new BlockSizes(bc.veryLargeBlockSize.getValue(), blockSize);
        } else if (fileLength >= bc.largeFileBytes.getValue()) {
            return new BlockSizes(bc.largeBlockSize.getValue(), blockSize);
        }
        return new BlockSizes(blockSize);
    }
}
