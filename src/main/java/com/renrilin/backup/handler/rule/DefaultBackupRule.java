/*
 * Catch-all rule: reports DEFAULT_ID, compresses data, takes delta block sizes from BlockSizeRules
 * according to the config and file length, and restores through the plain temp-file
 * RestoreStrategy.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.io.Control;

import java.io.File;

public class DefaultBackupRule implements IBackupRule {

    public short getRuleId() {
        return ID.DEFAULT_ID;
    }

    public boolean isCompressed() {
        return true;
    }

    public BlockSizes getBlockSizes(BackupConfig bc, long fileLength) {
        BlockSizes blockSizes = BlockSizeRules.getBlockSizes(bc, fileLength);
        return blockSizes;
    }

    /**
     * A new strategy per call; the caller must call init before writing through its file channel.
     */
    public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob) {
        return new RestoreStrategy(control, handler, fileVersion, outputFile, restoreJob);
    }
}
