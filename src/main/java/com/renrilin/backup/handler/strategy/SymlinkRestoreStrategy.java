/*
 * Restores a symbolic link whose temp file holds the link target as UTF-8 text. On non-Windows
 * systems existence is tested on the link itself, and replace creates a new link at the output
 * path pointing at that target instead of moving the temp file. On Windows both steps fall back to
 * the plain file behaviour of RestoreStrategy.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;

public class SymlinkRestoreStrategy extends RestoreStrategy {

    public SymlinkRestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob) {
        super(control, handler, fileVersion, outputFile, restoreJob);
    }

    /**
     * File.exists follows a link to its target, so POSIX systems use
     * PosixFileCommands.symlinkExists instead.
     */
    protected boolean outputFileExists(File outputFile) {
        if (SystemProperties.isOs(Os.Windows)) {
            return super.outputFileExists(outputFile);
        } else {
            return PosixFileCommands.symlinkExists(outputFile);
        }
    }

    /**
     * The temp file is neither moved nor deleted here; close removes it afterwards.
     */
    protected void replace(File tmpFile, File outputFile) throws IOException {
        if (SystemProperties.isOs(Os.Windows)) {
            super.replace(tmpFile, outputFile);
        } else {
            // recreate the symlink using the symbolic link reference stored in the tmpFile
            byte[] bytes = FileUtility.readBytes(tmpFile.getAbsolutePath());
            String actualFile = Utf8.newString(bytes);
            PosixFileCommands.symlink(actualFile, outputFile.getPath());
        }
    }
}
