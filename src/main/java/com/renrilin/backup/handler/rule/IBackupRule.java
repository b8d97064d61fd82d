/*
 * Contract for a backup rule: a stable short id, whether its data is compressed, the delta block
 * sizes for a given file length, and the strategy that restores one file version.
 * BackupRuleFactory instantiates implementations reflectively and keys them by the id they return.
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

public interface IBackupRule {

    /**
     * These ids are registry keys; the factory rejects negative ids and two different classes
     * reporting the same id.
     */
    public interface ID {
        @Deprecated
        short DEFAULT_128_ID = 0;

        @Deprecated
        short COMPRESS_FIRST_128_ID = 1;

        @Deprecated
        short NO_COMPRESS_128_ID = 2;

        @Deprecated
        short SYMLINK_128_ID = 3;

        short DEFAULT_ID = 4;

        short NO_COMPRESS_ID = 5;

        short SYMLINK_ID = 6;

    }

    public short getRuleId();

    public boolean isCompressed();

    public BlockSizes getBlockSizes(BackupConfig bc, long fileLength);

    public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob);
}
