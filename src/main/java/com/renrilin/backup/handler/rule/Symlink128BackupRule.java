package com.renrilin.backup.handler.rule;

/**
 * The old id of {@link SymlinkBackupRule}, kept so that versions saved under it still restore.
 */
@Deprecated
public class Symlink128BackupRule extends SymlinkBackupRule {

    @Override
    public short getRuleId() {
        return ID.SYMLINK_128_ID;
    }
}
