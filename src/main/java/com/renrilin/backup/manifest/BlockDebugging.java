/*
 * Writes copies of backup payloads into the manifest directory as debug files and later cleans
 * them up. dumpBlockForDebugging saves the bytes of one BackupData under a name of the form
 * debugblock.<blockNumber>.<millis>, and retainBadDebuggingBlock then renames the files for one
 * block by prepending the bad. prefix and deletes every other debug file. Both methods catch every
 * exception and only log it, so a debugging failure never reaches the caller.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;

import java.io.File;
import java.nio.ByteBuffer;

/** Utility class for debugging manifest routines. */
public class BlockDebugging {

    private static final String PREFIX = "debugblock.";

    private static final String BAD_PREFIX = "bad.";

    private static final Logger log = Logger.getLogger(BlockDebugging.class.getName());

    /** Dump just the encrypted portion (the portion that WOULD be inflated and decrypted). */
    public static final void dumpBlockForDebugging(ManifestManager mm, BackupData backupData, String msg) {
        try {
            // The timestamp suffix keeps repeated dumps of the same block apart, and the dot after
            // the block number lets retainBadDebuggingBlock tell block 12 from block 123.
            String name = PREFIX + backupData.getBlockNumber() + "." + System.currentTimeMillis();
            String path = mm.getManifestPath(name);

            // Copy the exact bytes in the array into the copy buffer so it can be inflated and decrypted
            ByteBuffer buf = backupData.getDataBuffer();
            byte[] copy = new byte[buf.remaining()];
            // Copying from the backing array leaves the buffer's position untouched; a buffer
            // without an accessible array throws here and ends in the catch below.
            System.arraycopy(buf.array(), buf.position(), copy, 0, buf.remaining());

            log.warn(mm.getBackupId() + ": DEBUG Writing block for debugging. " + name //
                + ", length=" + copy.length + ", backupLen=" + backupData.getBackupLength() //
                + ", backupChecksum=" + backupData.getBackupChecksum() //
                + (msg == null ? "" : msg));
            FileUtility.writeBytes(path, copy);
        } catch (Exception e) {
            DebugException d = new DebugException(mm.getBackupId() + ": Exception writing debug block!" //
                + " " + backupData + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    public static final void retainBadDebuggingBlock(ClientManifestManager mm, long blockNumber) {
        try {
            String manifestPath = mm.getManifestPath();
            File manifestFile = new File(manifestPath);
            // Returns quietly when the manifest path is not an existing directory or lists no
            // files.
            if (!manifestFile.exists() || !manifestFile.isDirectory()) {
                return;
            }
            File[] children = manifestFile.listFiles();
            if (children == null || children.length <= 0) {
                return;
            }
            int numDeleted = 0;
            // Iterate over all the files in the manifest directory
            for (File child : children) {
                String name = child.getName();
                if (name.startsWith(PREFIX)) { // is a debug file

                    // Renamed files start with bad. rather than debugblock., so later calls
                    // neither rename nor delete them again.
                    boolean keep = name.startsWith(PREFIX + blockNumber + "."); // this debug block file is for the bad block

                    if (keep) {
                        File badFile = new File(FileUtility.prepend(child, BAD_PREFIX));
                        log.info(mm.getBackupId() + ": DEBUG Marking debug block as bad. " + child //
                            + " to " + badFile);
                        child.renameTo(badFile);
                    } else {
                        child.delete();
                        numDeleted++;
                    }
                }
            }
            if (numDeleted > 0) {
                log.info(mm.getBackupId() + ": DEBUG Deleted debug blocks. numDeleted=" + numDeleted);
            }
        } catch (Exception e) {
            DebugException d = new DebugException(mm.getBackupId() + ": DEBUG Exception retaining debug block!" //
                + " blockNumber=" + blockNumber + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }
}
