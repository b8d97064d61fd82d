package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.save.delta.BlockSizes;

/**
 * Rule for files that do not compress (the no-compression patterns): blocks are sent as they are,
 * in the config's no-compression block size.
 */
public class NoCompressionBackupRule extends DefaultBackupRule {

    @Override
    public short getRuleId() {
        return ID.NO_COMPRESS_ID;
    }

    @Override
    public boolean isCompressed() {
        return false;
    }

    @Override
    public BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
        return new BlockSizes(bc.noCompressBlockSize.getValue());
    }
}
