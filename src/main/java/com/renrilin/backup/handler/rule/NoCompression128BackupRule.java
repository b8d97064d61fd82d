package com.renrilin.backup.handler.rule;

/**
 * The old id of {@link NoCompressionBackupRule}, kept so that versions saved under it still restore.
 */
@Deprecated
public class NoCompression128BackupRule extends NoCompressionBackupRule {

    @Override
    public short getRuleId() {
        return ID.NO_COMPRESS_128_ID;
    }
}
