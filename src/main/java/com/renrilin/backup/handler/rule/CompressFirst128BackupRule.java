package com.renrilin.backup.handler.rule;

/**
 * The old id of {@link DefaultBackupRule}, kept so that versions saved under it still restore.
 */
@Deprecated
public class CompressFirst128BackupRule extends DefaultBackupRule {

    @Override
    public short getRuleId() {
        return ID.COMPRESS_FIRST_128_ID;
    }
}
