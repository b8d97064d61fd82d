/*
 * Keeps the default rule's behavior apart from the rule id and the restore side, where a version
 * is rebuilt through a symlink restore strategy.
 */
package com.renrilin.backup.handler.rule;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.handler.strategy.SymlinkRestoreStrategy;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;

import java.io.File;

/**
 * Rule for symbolic links: the data is the link target, restored by recreating the link.
 */
public class SymlinkBackupRule extends DefaultBackupRule {

    @Override
    public short getRuleId() {
        // The id saved with each version picks this rule at restore time; Symlink128BackupRule
        // returns the older id.
        return ID.SYMLINK_ID;
    }

    @Override
    public RestoreStrategy getRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion,
        File outputFile, RestoreJob restoreJob) {
        // A new strategy is built for each restored file from the given control, handler, version,
        // output file and job.
        return new SymlinkRestoreStrategy(control, handler, fileVersion, outputFile, restoreJob);
    }
}
