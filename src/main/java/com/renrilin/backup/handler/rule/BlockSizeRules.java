package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

/**
 * Picks the block size for a file by its length: the standard size up to 64 MiB, the large size
 * up to 1 GiB, the very large size beyond. A bigger size still searches at the standard size, so
 * blocks saved earlier at that size are found.
 */
public class BlockSizeRules {

    static final long LARGE_FILE_LENGTH = 64L * 1024 * 1024;
    static final long VERY_LARGE_FILE_LENGTH = 1024L * 1024 * 1024;

    public static BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
        int blockSize = bc.blockSize.getValue();
        if (fileLength >= VERY_LARGE_FILE_LENGTH) {
            return new BlockSizes(bc.veryLargeBlockSize.getValue(), blockSize);
        } else if (fileLength >= LARGE_FILE_LENGTH) {
            return new BlockSizes(bc.largeBlockSize.getValue(), blockSize);
        }
        return new BlockSizes(blockSize);
    }
}
