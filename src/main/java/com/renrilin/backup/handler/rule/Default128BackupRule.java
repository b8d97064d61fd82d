package com.renrilin.backup.handler.rule;

/**
 * The old id of {@link DefaultBackupRule}, kept so that versions saved under it still restore.
 */
@Deprecated
public class Default128BackupRule extends DefaultBackupRule {

    @Override
    public short getRuleId() {
        return ID.DEFAULT_128_ID;
    }
}
