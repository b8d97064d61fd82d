/*
 * Restores one file version by writing into a uniquely named temp file and then moving it into
 * place. Calls go init, then writes through getFileChannel, then finishRestore, then close.
 * finishRestore checks the checksum, moves any existing file aside or falls back to a prefixed
 * name, and records problems on the RestoreResult. close deletes whatever temp file is left.
 * Subclasses change how existence is tested and how the temp file becomes the output by overriding
 * outputFileExists and replace.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileHandle;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Class to handle different aspects of restoring a file to a recovery destination.
 */
public class RestoreStrategy {
    /**
     * Prefixes handed to FileUtility.prepend to build alternate names for failed, displaced or
     * fallback output.
     */
    private static final String FAILED = "restore.failed-checksum.";
    private static final String ORIGINAL = "original";
    private static final String RESTORE = "restore.";
    private static final String RESTORE_TMP = ".cprestoretmp";
    private static final Logger log = Logger.getLogger(RestoreStrategy.class.getName());
    private final Control control;
    private final RestoreHandler handler;
    private final FileVersion fileVersion;
    /**
     * Opened only by init for files, symlinks and resource files; getFileChannel depends on that.
     */
    private FileHandle fileHandle;
    /**
     * Not final: finishRestore swaps in a prefixed name on checksum failure or fallback, so
     * getOutputFile reports where the data actually went.
     */
    private File outputFile;
    private final RestoreJob restoreJob;
    /**
     * Set by init; finishRestore and close act on it only while it still exists on disk.
     */
    private File tmpFile;

    public RestoreStrategy(Control control, RestoreHandler handler, FileVersion fileVersion, File outputFile, RestoreJob restoreJob) {
        this.control = control;
        this.handler = handler;
        this.fileVersion = fileVersion;
        this.outputFile = outputFile;
        this.restoreJob = restoreJob;
    }

    protected final Control getControl() {
        return control;
    }

    /**
     * The temp file sits beside the output, so the final renameTo stays within one directory; a
     * bare name with no parent uses java.io.tmpdir. The generated id keeps parallel restores into
     * one directory from sharing a temp file.
     */
    private File getTempFile(File outputFile) {
        File parent = outputFile.getParentFile();
        String dir;
        if (parent != null) {
            dir = parent.getAbsolutePath();
        } else {
            dir = SystemProperties.getOptional("java.io.tmpdir");
        }
        return new File(dir + "/" + RESTORE_TMP + UniqueId.generateId());
    }

    /**
     * Other kinds, such as directories, get no temp file, so finishRestore does nothing for them.
     */
    public void init() throws IOException {
        if (fileVersion.isFile() || fileVersion.isSymlink() || fileVersion.isResourceFile()) {
            // Get the tmp file. We'll perform the restore to tmp and then
            // rename to the real output file
            tmpFile = getTempFile(outputFile);
            setFileHandle(tmpFile);
        }
    }

    public FileVersion getFileVersion() {
        return fileVersion;
    }

    private final void setFileHandle(File file) throws IOException {
        this.fileHandle = FileHandle.getFileHandle(file, true);
    }

    public File getOutputFile() {
        return this.outputFile;
    }

    public FileChannel getFileChannel() {
        return this.fileHandle.getFileChannel();
    }

    public synchronized void finishRestore(RestoreResult result, MetadataItem metadata) {
        // close the file handle before moving the tmp file into place
        FileHandle.close(fileHandle);
        if (tmpFile != null && tmpFile.exists()) {
            try {
                // Check the restored data before choosing the output filename
                boolean valid = validate(tmpFile);

                // Data that fails the checksum is still kept, but under a prefixed name so it does
                // not take the original's place.
                if (!valid) {
                    result.setProblemChecksumFailed();
                    outputFile = new File(FileUtility.prepend(outputFile, FAILED));
                    log.debug("Checksum invalid!  Restoring to different file name - outputFile=" + outputFile);
                }
                boolean newFile = false;
                // No existing file means a direct move; an existing one is first renamed aside and
                // the move retried; any failure sets newFile for the fallback below.
                if (!outputFileExists(outputFile)) {
                    try {
                        replace(tmpFile, outputFile);
                    } catch (IOException e) {
                        // For resource files newFile stays false, so there is no fallback and the
                        // temp file is left for close to delete.
                        if (fileVersion.isResourceFile()) {
                            // Resource files that fail here are skipped
                            log.warn("Failed to restore resource file=" + outputFile + ", skipping. e=" + e);
                        } else {
                            log.warn("Exception restoring file=" + outputFile + ", e=" + e, e);
                            newFile = true;
                        }
                    }
                } else {
                    // For "report.doc" this tries the "original1." prefix, then "original2." and
                    // so on until an unused name is found.
                    File nextFile = getNextName(outputFile);
                    if (outputFile.renameTo(nextFile)) {
                        try {
                            replace(tmpFile, outputFile);

                            // Delete the renamed original if overwrite is set
                            if (restoreJob.isOverwrite()) {
                                nextFile.delete();
                            }
                        } catch (IOException e) {
                            log.warn("Failed to replace " + outputFile + " with " + tmpFile);
                            // Moving the original back keeps the existing file before the fallback
                            // writes elsewhere.
                            nextFile.renameTo(outputFile);
                            newFile = true;
                        }
                    } else {
                        log.warn("Failed to rename output file! - outputFile=" + outputFile);
                        newFile = true;
                    }
                }
                // If this last replace throws, the outer catch marks the result as an unknown
                // problem instead.
                if (newFile) {
                    // name the output file with a prefix to prevent overwriting the original
                    outputFile = getNewFile(outputFile);
                    replace(tmpFile, outputFile);
                    result.setActualOutputPath(outputFile.getAbsolutePath());
                    result.setProblemUnableToReplaceOriginal();
                }

            } catch (Exception e) {
                log.warn("Exception restoring file=" + outputFile + ", e=" + e, e);
                result.setProblemUnknown();
            }
        }
    }

    /**
     * Safe to call after finishRestore: once the temp file has been moved it no longer exists and
     * nothing is deleted.
     */
    public void close() {
        FileHandle.close(fileHandle);
        if (tmpFile != null && tmpFile.exists()) {
            try {
                tmpFile.delete();

            } catch (Exception e) {
                DebugException de = new DebugException("Exception deleting tmpFile=" + tmpFile + e, e);
                log.warn(de.getMessage(), de);
            }
        }
        tmpFile = null;
    }

    /**
     * Only runs when the job asks; a missing checksum on either side counts as valid, so only two
     * present and differing values fail.
     */
    protected boolean validate(File restoreFile /* tmpFile at this point */)
    throws IOException {
        boolean valid = true;

        if (restoreJob.isValidate()) {
            if (log.isTraceEnabled()) {
                log.trace("Validating outputFile=" + outputFile + ", tmpFile=" + restoreFile);
            }
            MD5Value versionChecksum = fileVersion.getVersion().getSourceChecksum();
            MD5Value restoreChecksum = handler.getRestoreChecksum();

            if ((restoreChecksum != null)
                    && (versionChecksum != null)
                    && (!versionChecksum.equals(restoreChecksum))) {
                log.warn("Restore file FAILED checksum! - fileVersion=" + fileVersion);
                valid = false;
            }
        }

        return valid;
    }

    protected boolean outputFileExists(File outputFile) {
        return outputFile.exists();
    }

    /**
     * Resource files skip rename and always copy then delete; others copy only when rename fails.
     */
    protected void replace(File tmpFile, File outputFile) throws IOException {
        if (!fileVersion.isResourceFile()) {
            boolean rename = tmpFile.renameTo(outputFile);
            if (rename) {
                return;
            } else {
                log.trace("Failed to rename file.  Try copy/delete. " + outputFile);
            }
        }
        // Resource files, or a failed rename, fall back to copy/delete
        FileUtility.copyFile(tmpFile, outputFile);
        tmpFile.delete();
    }

    /**
     * Tries prefixes original1 through original999; if every candidate exists, the last one is
     * returned anyway.
     */
    private File getNextName(File file) {
        File nextFile = null;
        for (int i = 1; i < 1000; i++) {
            nextFile = fileVersion.getFile(FileUtility.prepend(file, (ORIGINAL + i) + "."));
            if (!nextFile.exists()) {
                break;
            }
        }
        return nextFile;
    }

    private File getNewFile(File file) {
        return fileVersion.getFile(FileUtility.prepend(file, RESTORE));
    }

    /**
     * Lets subclasses test whether debug logging is enabled.
     */
    protected static boolean fine() {
        return log.isDebugEnabled();
    }
}
