/*
 * Restores one backed-up file version, either locally by reading its blocks from the manifest and
 * writing them to an output file, or remotely by sending a start message followed by each block to
 * the other side. On the local path, executeLocalRestore looks up the version's block list and
 * metadata block, then initRestoreFile picks the output path, creates the restore strategy and
 * handles directories, special files and hard links. Each block then goes through
 * restoreBackupData, and the last block triggers finishRestore and applyMetadata. initRestoreFile
 * must run before restoreBackupData, because it sets the restore tool, strategy, checksum handler
 * and metadata item those calls read. The block counters and the hard-link flag are shared by both
 * paths, and close runs in a finally block after each restore.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.handler.strategy.RestoreStrategy;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreBackupDataMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.metadata.ResourceForkFile;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Each instance restores only the SecureFileVersion it was built with; numBlocksRestored and
 * bytesRestored are only ever increased, so an instance is meant for a single restore.
 */
public final class RestoreHandler {
    /**
     * Bytes written between progress log lines; progressCount is reset after each line, so with
     * 300000-byte blocks the fourth block (1200000 bytes) logs and resets.
     */
    private static final long PROGRESS_COUNT = 1000000L;
    /**
     * Pattern for the prefix put on names when all versions are restored; the time fields are
     * separated by hyphens, so the prefix holds no colons.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    private static final Logger log = Logger.getLogger(RestoreHandler.class.getName());

    /**
     * Reported through stop() when the last block is restored, and also printed by toString.
     */
    private final Stopwatch stopwatch = new Stopwatch();
    private final RestoreEnv env;
    private final Control control;
    private final RestoreJob restoreJob;
    private final SecureFileVersion secureFileVersion;
    /**
     * These three are null until initRestoreFile sets them; close and getRestoreOutputFile check
     * the strategy for null for that reason.
     */
    private RestoreTool restoreTool;
    private RestoreBlockChecksumHandler blockChecksumHandler;
    private RestoreStrategy restoreStrategy;

    /**
     * Built by setRestoreMetadata for the current output file; its inner AMetadata may be null,
     * but finishRestore relies on the item itself being set.
     */
    private MetadataItem metadata;
    /**
     * The file is finished when numBlocksRestored reaches this count; setRestoreHardlinked forces
     * it to 0.
     */
    private int numBlocksToRestore;
    private int numBlocksRestored;
    private long bytesRestored;
    private long progressCount;
    /**
     * When set, no block data is written, finishRestore skips strategy and metadata work, and the
     * remote loop stops sending blocks.
     */
    private boolean restoreHardlinked;
    /**
     * One config flag drives both the backup and source checksum checks of the block handler.
     */
    private boolean checksumRestoreBlocks;

    public RestoreHandler(RestoreEnv env, Control control, RestoreJob restoreJob, SecureFileVersion secureFileVersion)
            throws IOException {
        this.env = env;
        this.control = control;
        this.restoreJob = restoreJob;
        this.secureFileVersion = secureFileVersion;
        // The same check also runs before each block in both restore loops.
        control.check();
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    /**
     * Called from the finally block of both execute methods; it does nothing if initRestoreFile
     * never created a strategy.
     */
    public void close() {
        if (restoreStrategy != null) {
            restoreStrategy.close();
        }
    }

    /**
     * Must be called once before restoreBackupData. It works out the output path, creates the
     * strategy and metadata item, creates directories or special files, and may mark the restore
     * as hard-linked so that no blocks are needed.
     */
    public void initRestoreFile(FileVersion fileVersion, int numBlocksToRestore, RestoreMetadata restoreMetadata,
            IBackupRule rule) throws IOException {
        this.numBlocksToRestore = numBlocksToRestore;

        BackupConfig config = env.getBackupEntity().getBackupManager().getConfig();
        // The same value is passed for both checks, so both are enabled or both are disabled.
        this.checksumRestoreBlocks = config.checksumIncomingRestoreData.getValue();
        this.blockChecksumHandler = new RestoreBlockChecksumHandler(checksumRestoreBlocks, checksumRestoreBlocks);
        String id = env.getBackupEntity().getIdPair() + ": fileId=" + secureFileVersion.getFileId();
        restoreTool =
                new RestoreTool(id, env.getBlockRestoreTool(), restoreJob.getBackupCiphers());

        String outputPath;
        String restorePath = restoreJob.getRestorePath();
        if (restorePath == null) {
            // Restore to original location
            outputPath = fileVersion.getBackupFile().getSourcePath();
        } else {
            // For example, a restore path of /r and a relative path of docs/a.txt give
            // /r/docs/a.txt.
            String relativePath = getRelativePath(fileVersion, restoreJob);
            outputPath = restorePath + "/" + relativePath;
        }

        // Only files get the prefix; directories keep their names, so the versions of a file land
        // side by side in the same folder.
        if (restoreJob.isAllVersions() && fileVersion.isFile()) {
            // If we are restoring all versions, lets put
            // a timestamp on the file
            outputPath = injectTimestamp(new File(outputPath), secureFileVersion.getTimestamp());
        }

        if (SystemProperties.isOs(Os.Windows)) {
            if (env.getBackupEntity().getBackupManager().getSelf().getGuid() != restoreJob.getSourceId()) {
                //If we are on windows and we are not restoring from our own source and we have an NTFS stream that has
                //more then one colon in it's name we need to replace each additional colon with an another char. That
                //will stop the name that includes the additional colons from being interpreted as a stream.
                int firstColonInd = outputPath.indexOf(':');
                // The first colon is kept and each later one becomes an underscore; for example,
                // C:\a:b:c becomes C:\a_b_c.
                if (firstColonInd > -1 && outputPath.indexOf(':', firstColonInd + 1) > -1) {
                    outputPath = outputPath.substring(0, firstColonInd + 1) +
                            outputPath.substring(firstColonInd + 1).replace(':', '_');
                }
            }
        }

        IMetadataHandler handler = MetadataServices.getInstance().getHandler();
        // The strategy is built from the final output file, and setRestoreMetadata must come after
        // both, because getMetadataItem reads the strategy's output file and the restore tool
        // decodes the metadata block.
        File outputFile = getRestoreOutputFile(fileVersion, outputPath, restoreJob);
        restoreStrategy = rule.getRestoreStrategy(control, this, fileVersion, outputFile, restoreJob);
        restoreStrategy.init();
        setRestoreMetadata(restoreMetadata);

        if (fileVersion.isDirectory()) {
            // The mkdir result is not checked, so an existing directory is simply reused.
            outputFile.mkdir();
        } else if (fileVersion.isSpecialFile()) {
            // Try to create special file (FIFO & DEVICE) and then
            // create an empty regular file if fails
            boolean created = false;
            byte fileType = fileVersion.getVersion().getFileType();
            // Without metadata, FIFOs and devices cannot be created, so the code falls through to
            // an empty regular file.
            if (metadata != null) {
                if (FileStat.isFIFO(fileType)) {
                    created = handler.createFIFO(metadata);
                } else if (FileStat.isDevice(fileType)) {
                    created = handler.createDevice(metadata);
                }
            }
            if (!created) {
                // Just touch the file
                outputFile.createNewFile();
            }
        }

        if (metadata != null && fileVersion.isFile()) {
            AMetadata aMetadata = metadata.getMetadata();
            // Only files with an inode that is positive and a link count above one take part. The
            // environment records the first output file for each inode and returns that earlier
            // file for later ones.
            if (aMetadata != null && aMetadata.getHardLinkCount() > 1 &&
                    aMetadata.getInode() > 0) {
                // Check to see if we already restored this hard link case
                File existing = env.addRestoreHardlinkFile(aMetadata.getInode(), outputFile);
                // A null result means this is the first file seen for the inode, so it is restored
                // normally from blocks.
                if (existing != null) {
                    log.info("FOUND EXISTING HARDLINK FILE " + existing + " for " + outputFile);
                    boolean hardlinkCreated = handler.createHardlink(metadata, existing);
                    // If creating the link fails, the flag stays false and the file is restored
                    // from its blocks like any other.
                    if (hardlinkCreated) {
                        env.addRestoreLinked(outputFile);
                        // And no need to restore...
                        setRestoreHardlinked();
                    }
                }
            }
        } else if (fileVersion.isResourceFile() && outputFile instanceof ResourceFile) {
            // Reached only when the version is not a file with metadata. If the data file this
            // resource belongs to was restored as a link, the resource counts as restored as well.
            ResourceFile resourceFile = (ResourceFile) outputFile;
            File actual = resourceFile.getActualFile();
            if (env.isRestoreLinked(actual)) {
                // Hard link already restored for representative file
                setRestoreHardlinked();
            }
        }
    }

    /**
     * Returns the path placed under the restore path. With duplicate top-level paths, the full
     * source path is used. A version under another top-level path keeps its path from that
     * top-level's name down; otherwise only its own name is used. For example, if a top-level
     * directory's compare path is /home/u/docs/, then /home/u/docs/x/a.txt becomes docs/x/a.txt.
     */
    private final String getRelativePath(FileVersion fileVersion, final RestoreJob restoreJob) throws IOException {
        boolean duplicates = restoreJob.hasDuplicateTopLevelPaths();
        if (!duplicates) {
            Collection<Path> paths = restoreJob.getAllTopLevelPaths();
            for (Path otherPath : paths) {
                Path thisPath = fileVersion.getPath();
                // A top-level path is restored under its own name. break leaves the loop, so
                // top-level paths listed after the equal one are not checked.
                if (otherPath.equals(thisPath)) {
                    break;
                }
                // A path below another top level path is restored relative to that
                // top level path, keeping only the top level path's own name.
                if (otherPath.contains(thisPath)) {
                    String otherComparePath = otherPath.getComparePath();
                    String otherName =
                            getRelativeRestoreName(otherPath.getName()) +
                            (otherPath.isDirectory() ? "/" : "");
                    // quote makes the compare path match literally, escape keeps backslashes and
                    // dollar signs in the name from being read as regex replacement syntax, and
                    // only the first match is replaced.
                    return fileVersion.getBackupFile().getSourcePath()
                            .replaceFirst(quote(otherComparePath), escape(otherName));
                }
            }
        } else {
            return fileVersion.getBackupFile().getSourcePath();
        }
        return getRelativeRestoreName(fileVersion.getPath().getName());
    }

    private static String quote(String str) {
        // Wraps the text in \Q and \E, so regex metacharacters in a path match as plain
        // characters.
        return "\\Q" + str + "\\E";
    }

    private static String escape(String str) {
        // Backslashes are doubled first, so the backslashes added before dollar signs are not
        // doubled again; for example, a$b\c becomes a\$b\\c.
        return str.replace("\\", "\\\\").replace("$", "\\$");
    }

    private static final String getRelativeRestoreName(String name) {
        // Windows root names are made non-absolute so they can be appended below the restore path;
        // all other names pass through unchanged.
        return FileUtility.isWindowsRoot(name) ?
                FileUtility.nonAbsolute(name) :
                name;
    }

    public File getRestoreOutputFile() {
        // Returns null before initRestoreFile has run.
        return restoreStrategy != null ? restoreStrategy.getOutputFile() : null;
    }

    public final MD5Value getRestoreChecksum() {
        // restoreTool is only set by initRestoreFile, so this must be called after it.
        return restoreTool.getFileMd5();
    }

    /**
     * Restores from the local manifest. The result comes from whichever restoreBackupData call
     * finishes the file or fails. A missing block, a removed manifest entry or a crypto failure
     * turns into a failed result, while other exceptions propagate after close.
     */
    public RestoreResult executeLocalRestore() throws QueueNotRunning, Exception {
        if (finer()) log.trace(msg("Local restoring: " + secureFileVersion));

        RestoreResult result = null;
        long start = System.currentTimeMillis();
        try {
            // Converts the secured version with the job's default cipher pair so that the path,
            // type and backup file can be read.
            FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers().getDefaultCipherPair128());
            BackupFile backupFile = fileVersion.getBackupFile();

            FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(backupFile.getFileId());
            VersionData versionData = fileHistory.getVersionData(fileVersion.getTimestamp());
            // This plain Exception is not matched by any catch below, so it leaves the method
            // after the finally block runs close.
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            }
            IBackupRule rule = BackupRuleFactory.getRuleById(versionData.getHandlerId());
            long[] blockList = fileHistory.getBlockList(fileVersion.getTimestamp());
            // Returning here skips initRestoreFile, so the close in the finally block finds no
            // strategy.
            if (blockList == null) {
                // Maybe a version without blocks lists
                log.warn(msg("BAD block list, skipping local restore for file!"));
                return new RestoreResult(false, backupFile.getSourcePath()).setProblemUnknown();
            }
            RestoreMetadata rm = getRestoreMetadata(fileHistory);
            // The block list length becomes numBlocksToRestore, which restoreBackupData compares
            // against its count.
            initRestoreFile(fileVersion, blockList.length, rm, rule);
            // A hard-linked restore has numBlocksToRestore set to 0, so the else branch's single
            // null call finishes at once because 0 equals 0. The same happens for a file with no
            // blocks.
            if (blockList.length > 0 && !isRestoreHardlinked()) {
                for (int i = 0; i < blockList.length; i++) {
                    long blockNumber = blockList[i];
                    control.check();
                    BackupData backupData = env.getManifest().getBackupData(blockNumber);
                    // A block marked as removed is treated the same as a missing one.
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }
                    // A non-null result means the file finished or a block failed, so the loop
                    // stops; the block is still tracked by the queue before the break.
                    result = restoreBackupData(backupData);
                    env.getRestoreQueue().trackRestoreData(backupData);
                    if (result != null) {
                        break;
                    }
                }
            } else {
                // Special case -- no blocks, but we still need to finish up...
                if (finer())
                    log.trace(env.getBackupEntity().getIdPair() + ": No blocks.  Finish restore for " +
                            backupFile.getSourcePath());
                result = restoreBackupData(null);
            }
        } catch (BlockNotFoundException e) {
            log.warn(msg("BlockNotFoundException while local restoring. Skipping! e=" + e));
            // The failed result is keyed by the file id in hex, because the output path may not be
            // known at this point.
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            DebugException d = new DebugException("FileManifestEntryRemovedException while local restoring. Skipping! " + e, e);
            log.warn(d.getMessage(), d);
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } catch (CryptoException e) {
            DebugException d = new DebugException("CryptoException while local restoring. Skipping! " + e, e);
            log.warn(d.getMessage(), d);
            result = new RestoreResult(false, secureFileVersion.getFileId().asHex()).setProblemUnknown();
        } finally {
            close();
        }

        if (finer())
            log.trace(msg("Done executing local restore. " + secureFileVersion.getVersion().getSourceLength() +
                    " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));

        return result;
    }

    /**
     * Builds the result for the output path. Unless the file was hard-linked, it lets the strategy
     * finish, applies this file's metadata and, for deferred metadata, applies any earlier items
     * the environment now releases.
     */
    private final RestoreResult finishRestore(RestoreStrategy strategy) {
        RestoreResult result = new RestoreResult(metadata.getOutputFile().getAbsolutePath());
        if (!isRestoreHardlinked()) {
            strategy.finishRestore(result, metadata);
            applyMetadata(metadata);
            if (metadata.isDeferred()) {
                // The environment collects deferred items and returns those ready to apply now;
                // null or an empty list means nothing is due yet.
                List<MetadataItem> toApply = env.addDeferredRestoreMetadata(metadata);
                if (toApply != null && toApply.size() > 0) {
                    // Deferred metadata to apply
                    for (MetadataItem prevItem : toApply) {
                        applyMetadata(prevItem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * A resource file takes the modification time of its actual data file on disk; every other
     * file uses the source's recorded time.
     */
    private MetadataItem getMetadataItem(long sourceLastModifed, AMetadata metadata) {
        File outputFile = restoreStrategy.getOutputFile();
        byte fileType = restoreStrategy.getFileVersion().getVersion().getFileType();
        long lastMod;
        if (outputFile instanceof ResourceFile) {
            File actual = ((ResourceFile) outputFile).getActualFile();
            lastMod = actual.lastModified();
        } else {
            lastMod = sourceLastModifed;
        }
        boolean originalLocation = restoreJob.isOriginalLocation();
        MetadataItem item = new MetadataItem(outputFile, fileType, lastMod, metadata, originalLocation);
        return item;
    }

    private void applyMetadata(MetadataItem item) {
        applyMetadata(restoreJob, item);
    }

    /**
     * Applies timestamps first, then the OS metadata through the platform handler, then, unless
     * the handler deferred it, ownership and AppleDouble creation. It is static so that it can
     * also be used without a handler instance.
     */
    public static void applyMetadata(RestoreJob restoreJob, MetadataItem item) {
        boolean deferred = false;
        boolean applied = true;
        byte fileType = item.getFileType();

        // first we apply time stamps
        File lastModFile = null;
        long lastModified = item.getLastModified();

        // Symlinks get no modification time here. A resource file sets the time on its actual
        // file, or on nothing when the output is not a ResourceFile.
        if (FileStat.isSymlink(fileType) || FileStat.isResourceFile(fileType)) {
            if (FileStat.isResourceFile(fileType)) {
                File out = item.getOutputFile();
                if (out instanceof ResourceFile) {
                    lastModFile = ((ResourceFile) out).getActualFile();
                }
            }
        } else {
            lastModFile = item.getOutputFile();
        }

        // A modification time of 0 or below is not applied.
        if (lastModFile != null && lastModified > 0) {
            boolean modified = lastModFile.setLastModified(lastModified);
            if (!modified && !FileStat.isDirectory(fileType)) {
                // Failing to set a directory's modification time is not reported
                log.warn("Failed to restore last mod for " + lastModFile +
                        ", lastModified=" + new Date(lastModified));
            }
        }

        IMetadataHandler handler = MetadataServices.getInstance().getHandler();
        if (item.getMetadata() != null) {
            try {
                // Skips a directory whose output path is the restore path itself, so the root
                // folder of a new-location restore keeps its own metadata.
                if (FileStat.isDirectory(fileType) && !restoreJob.isOriginalLocation()) {
                    // Don't apply metadata when this non-original location is the exact same as
                    // the restore path
                    File outputFile = item.getOutputFile();
                    String restorePath = restoreJob.getRestorePath();
                    int compare = FileUtility.compareSafePaths(outputFile.getPath(), restorePath);
                    if (compare == 0) {
                        log.debug("Skip applying metadata for restore path file " + restorePath);
                    } else {
                        handler.applyMetadata(item);
                        deferred = item.isDeferred();
                        applied = item.isApplied();
                    }
                } else {
                    handler.applyMetadata(item);
                    deferred = item.isDeferred();
                    applied = item.isApplied();
                }
            } catch (Exception e) {
                String msg = "Failed to apply metadata. " + item + ", " + restoreJob + ", " + e;
                log.warn(msg, new DebugException(msg, e));
            }
        }
        // Deferred items skip this part now and pass through this method again when finishRestore
        // applies them later.
        if (!deferred) {
            // Change ownership when the metadata was not applied or OS ids are requested
            if (!applied || restoreJob.isUseOsUids()) {
                changeOwnership(item.getOutputFile(), item.getFileType(), restoreJob.getOsUid(), restoreJob.getOsGid());
            }


            if (FileStat.isResourceFile(fileType) &&
                    !SystemProperties.isOs(Os.Macintosh)) {
                // We are not on a Mac and we need to restore a resource file...
                if (fileType == 3) {
                    // Attempt to create an AppleDouble file if the resource data still exists.
                    File outputFile = item.getOutputFile();
                    // A null here means there is no data file to pair with, and the safe output
                    // file is left as it is.
                    File dataFile = ResourceForkFile.getActualFileFromSafeOutputFile(outputFile);
                    if (dataFile != null) {
                        try {
                            // Once the resource data is in the AppleDouble file, the separate safe
                            // output file is deleted and the new file gets the ownership. Any
                            // Throwable is only logged, so the restore goes on.
                            File dotFile = AppleDouble.addResouceData(dataFile, outputFile);
                            outputFile.delete();
                            outputFile = dotFile;
                            changeOwnership(outputFile, fileType, restoreJob.getOsUid(), restoreJob.getOsGid());
                        } catch (Throwable e) {
                            DebugException d = new DebugException("Exception appending resource data " +
                                    "to the AppleDouble file for " + outputFile + ", " + e, e);
                            log.warn(d.getMessage(), d);
                        }
                    }
                }
            }
        }
    }

    private static void changeOwnership(File outputFile, byte fileType, long osUid, long osGid) {
        // Skipped on Windows, for file type 3 and when no uid was given (-1). lchown changes a
        // symlink itself rather than its target.
        if (!SystemProperties.isOs(Os.Windows) && fileType != 3 && osUid > -1) {
            if (osGid == -1) {
                // Treat the gid as the uid when no gid is given
                osGid = osUid;
            }
            if (finer()) log.trace("Changing owner/group to: " + osUid + "/" + osGid + " for " + outputFile);
            PosixFileCommands.lchown(outputFile, osUid, osGid);
        }
    }

    /**
     * Sends the restore to the remote side instead of writing locally. The result is keyed by the
     * file id in hex and is marked as a problem on a bad block list, a missing block or a removed
     * manifest entry; other exceptions propagate after close.
     */
    public RestoreResult executeRemoteRestore() throws QueueNotRunning, Exception {
        if (finer()) log.trace(msg("Remote restoring: " + secureFileVersion));

        RestoreResult result;
        long start = System.currentTimeMillis();
        result = new RestoreResult(secureFileVersion.getFileId().asHex());
        try {
            FileHistory fileHistory = env.getManifest().getFileManifest().getFileHistory(secureFileVersion.getFileId());
            VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
            if (versionData == null) {
                throw new Exception("Missing version data during restore! - " + this);
            }
            long[] blockList = fileHistory.getBlockList(secureFileVersion.getTimestamp());
            if (blockList == null) {
                // Maybe a version without blocks lists
                log.warn(msg("BAD block list, skipping remote restore for file!"));
                result.setProblemUnknown();
                return result;
            }
            // The metadata is read first so it can travel in the start message, together with the
            // handler id and block count the receiver needs.
            RestoreMetadata rm = getRestoreMetadata(fileHistory);

            // Notify target of file restore and the associated metadata
            env.getBackupEntity().sendMessage(new FileRestoreStartedMessage(secureFileVersion, versionData.getHandlerId(),
                    blockList.length, rm));

            // Only non-directories with blocks have backup data to send
            if (!secureFileVersion.isDirectory() && blockList.length > 0) {
                for (int i = 0; i < blockList.length; i++) {
                    long blockNumber = blockList[i];
                    control.check();
                    // setRestoreHardlinked is public, so the flag can be set while blocks are
                    // being sent; it is checked before each block.
                    if (isRestoreHardlinked()) {
                        // Don't bother sending more blocks
                        log.info(msg("Restore hardlinked indicated, stop sending data."));
                        break;
                    }
                    BackupData backupData = env.getManifest().getBackupData(blockNumber);
                    if (backupData == null || backupData.isRemoved()) {
                        throw new BlockNotFoundException(msg("Block NOT FOUND for blockNumber=" + blockNumber));
                    }
                    env.getBackupEntity().sendMessage(new RestoreBackupDataMessage(backupData));
                    env.getRestoreQueue().trackRestoreData(backupData);
                }
            }
        } catch (BlockNotFoundException e) {
            log.warn(msg("BlockNotFoundException while remote restoring. Skipping! " + e));
            result.setProblemUnknown();
        } catch (FileManifest.FileManifestEntryRemovedException e) {
            DebugException d = new DebugException("FileManifestEntryRemovedException while remote restoring. Skipping! " + e, e);
            log.warn(d.getMessage(), d);
            result.setProblemUnknown();
        } finally {
            close();
        }

        if (finer())
            log.trace(msg("Done executing remote restore. " + secureFileVersion.getVersion().getSourceLength() +
                    " bytes, time(ms): " + (System.currentTimeMillis() - start) + ", result=" + result));

        return result;
    }

    /**
     * Decodes the version's metadata block into an AMetadata and always stores a MetadataItem,
     * even when the block is absent or decoding fails, because finishRestore needs the output file
     * and timestamps from it.
     */
    private void setRestoreMetadata(RestoreMetadata restoreMetadata) {
        AMetadata aMetadata = null;
        if (restoreMetadata != null) {
            try {
                long blockNumber = restoreMetadata.getBlockNumber();
                byte type = restoreMetadata.getBlockType();
                MD5Value sourceStrongChecksum = restoreMetadata.getSourceStrongChecksum();
                ByteBuffer metadata = ByteBuffer.wrap(restoreMetadata.getData());
                // Only the block number, source checksum, type and data come from restoreMetadata;
                // the other fields are -1 or null.
                BackupData bd = new BackupData(blockNumber, -1, -1, sourceStrongChecksum, (byte) -1, type, null, metadata);
                // Force the passed in block to not be encrypted
                metadata = restoreTool.restoreBackupData(bd, new RestoreBlockChecksumHandler(false, true), false);
                if (metadata != null) {
                    aMetadata = MetadataServices.getInstance().buildMetadata(metadata);
                }
            } catch (Exception e) {
                // Any failure is only logged, and the restore goes on with null metadata.
                log.warn(msg("Exception building restore metadata! " + e));
            }
        }
        this.metadata = getMetadataItem(secureFileVersion.getVersion().getSourceLastModified(), aMetadata);
    }

    /**
     * Restores the block data to the restore file. When all expected blocks have been written the restore of the
     * file is finished and its metadata applied.
     *
     * @param backupData The backup data to restore if any.
     * @return The result once the last block of the file is restored or on failure, otherwise <code>null</code>.
     */
    public RestoreResult restoreBackupData(BackupData backupData) {
        RestoreResult result = null;
        RestoreStrategy strategy = restoreStrategy;
        try {
            // A null block, or a strategy without a channel, writes nothing and only checks for
            // completion; this is how zero-block and hard-linked files finish.
            if (backupData != null && strategy != null && strategy.getFileChannel() != null) {
                ByteBuffer restoredData = restoreTool.restoreBackupData(backupData, blockChecksumHandler, true);
                // Write our restored block data to the file channel, we don't need to close the file context.
                FileChannel channel = strategy.getFileChannel();
                int len = 0;
                int bytesWritten;
                // Writes until the buffer is drained or a write returns 0, so len can end up
                // smaller than the block when the channel stops accepting bytes.
                do {
                    bytesWritten = channel.write(restoredData);
                    len += bytesWritten;
                } while (restoredData.hasRemaining() && bytesWritten > 0);

                // The block is counted even if it was only partly written.
                numBlocksRestored++;
                bytesRestored += len;
                progressCount += len;
            }

            // With three blocks to restore, the third successful call makes the counts equal and
            // finishes the file; any later call would not match again.
            boolean done = numBlocksToRestore == numBlocksRestored;
            if (done) {
                result = finishRestore(strategy);
                log.debug(env.getBackupEntity().getRemoteId() + ": Restored " + strategy.getOutputFile() + ", " +
                        bytesRestored + " bytes, time(ms)=" + stopwatch.stop());
            } else if (progressCount >= PROGRESS_COUNT) {
                log.debug(env.getBackupEntity().getRemoteId() + " .." + bytesRestored + " bytes restored, " +
                        numBlocksRestored + "/" + numBlocksToRestore + " blocks, " + strategy.getOutputFile());
                progressCount = 0;
            }
        } catch (Exception e) {
            // Don't re-throw; log the backup data block and report a failed result.
            log.info(msg("Exception restoring! backupData=" + backupData + ", " + e), e);
            // Failures return a failed result instead of throwing, which ends the block loop in
            // executeLocalRestore.
            result = new RestoreResult(false, strategy.getOutputFile().getAbsolutePath());
        }
        return result;
    }

    /**
     * Determines the file the given version is restored to, creating its parent folders.
     *
     * @param fileVersion The file version to restore
     * @param outputPath The path to restore the file version to
     * @param job The restore job
     * @return The output file
     * @throws IOException
     */
    private final File getRestoreOutputFile(FileVersion fileVersion, String outputPath, RestoreJob job) throws IOException {
        // Picks the output file and moves it up past missing folders. With restore path /r and
        // file /r/a/b/f where /r/a is missing, the walk sees /r/a/b missing and moves the file to
        // /r/a/f, sees /r/a missing and moves it to /r/f, then stops at /r.
        String restorePath = job.getRestorePath();
        boolean duplicates = job.hasDuplicateTopLevelPaths();
        File file = fileVersion.getFile(outputPath);
        if (restorePath != null && !duplicates) {
            File restoreFile = new File(restorePath);
            File parentFile = file.getParentFile();
            // The walk stops at the restore path, at the filesystem root, or at the first parent
            // that exists.
            while (parentFile != null &&
                    !parentFile.equals(restoreFile) &&
                    !parentFile.exists()) {
                parentFile = parentFile.getParentFile();
                if (parentFile != null) {
                    // Move the file up past parent folders that don't exist yet
                    // when restoring to a new location
                    file = fileVersion.getFile(parentFile.getAbsolutePath() + "/" + file.getName());
                }
            }
        }

        FileUtility.ensurePath(file);
        if (file instanceof ResourceFile) {
            // Windows named streams off Windows and Mac resource forks off a Mac are redirected to
            // their safe output files; on their own OS they keep the path as it is.
            if (file instanceof NamedStreamFile) {
                if (!SystemProperties.isOs(Os.Windows)) {
                    file = ((NamedStreamFile) file).getSafeOutputFile();
                    log.debug("Changed path for Windows named stream - new path: " + file);
                }
            } else if (file instanceof ResourceForkFile && !SystemProperties.isOs(Os.Macintosh)) {
                file = ((ResourceForkFile) file).getSafeOutputFile();
                log.debug("Changed path for Mac resource file to - new path: " + file);
            }
        }

        return file;
    }

    /**
     * With no blocks expected, the next restoreBackupData call finishes at once, and finishRestore
     * then skips strategy and metadata work.
     */
    public void setRestoreHardlinked() {
        restoreHardlinked = true;
        numBlocksToRestore = 0; // Restore hardlinked does not need to download any blocks
    }

    public boolean isRestoreHardlinked() {
        return restoreHardlinked;
    }

    /**
     * Builds the metadata block for this version, or returns null when the version has none (-1)
     * or its block is missing or removed; the restore continues without metadata in either case.
     */
    private RestoreMetadata getRestoreMetadata(FileHistory fileHistory) throws IOException {
        RestoreMetadata rm = null;
        VersionData versionData = fileHistory.getVersionData(secureFileVersion.getTimestamp());
        if (versionData != null) {
            long metadataBlockNum = versionData.getMetadataBlockNumber();
            if (metadataBlockNum != -1) {
                // There is a metadata block to send
                BackupData data = env.getManifest().getBackupData(metadataBlockNum);
                if (data != null && !data.isRemoved()) {
                    // Passes the full backing array of the block's data buffer.
                    rm = new RestoreMetadata(data.getBlockNumber(), data.getDataBuffer().array(),
                            data.getSourceStrongChecksum(), data.getType());
                } else {
                    log.warn(msg("Block not found for metadata - metadataBlockNum=" + metadataBlockNum));
                }
            }
        }
        return rm;
    }

    private final String injectTimestamp(File path, long timestamp) {
        // Prepends the formatted time and a dot to the file name, giving a name like
        // <time>.report.txt.
        return FileUtility.prepend(path, Time.getTimeString(new Date(timestamp), TIME_FORMAT) + ".");
    }

    private static final boolean finer() {
        return log.isTraceEnabled();
    }

    private final String msg(String msg) {
        // Appends this handler's toString so that log lines carry the ids, counts and timing.
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append(env.getBackupEntity().getIdPair());
        sb.append(": fileId=").append(secureFileVersion.getFileId());
        sb.append(", numBlocksToRestore=").append(numBlocksToRestore);
        // The count is labelled numBlocksTransferred here, but it holds numBlocksRestored.
        sb.append(", numBlocksTransferred=").append(numBlocksRestored);
        sb.append(", bytesRestored=").append(bytesRestored);
        sb.append(", progressCount=").append(progressCount);
        sb.append(", ").append(stopwatch);
        sb.append(", ").append(env.getBackupEntity());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Receives checksum failures from RestoreTool and only logs them with this handler's context;
     * neither override throws.
     */
    private final class RestoreBlockChecksumHandler extends RestoreTool.RestoreBlockHandler {
        public RestoreBlockChecksumHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
            super(validateBackupChecksum, validateSourceChecksum);
        }

        @Override
        public void backupBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed backup MD5 checksum! backupData=" +
                    backupData +
                    ", backupChecksum=" +
                    checksum));
        }

        @Override
        public void sourceBlockChecksumFailed(BackupData backupData, MD5Value checksum) {
            log.warn(msg("Restore: Restore block failed source MD5 checksum! backupData=" +
                    backupData +
                    ", sourceChecksum=" +
                    checksum));
        }
    }

    /**
     * A subtype of IOException raised when a listed block is missing or removed; both execute
     * methods catch it and return a failed result instead of letting it propagate.
     */
    public static class BlockNotFoundException extends IOException {
        private static final long serialVersionUID = -2158910402584894975L;

        public BlockNotFoundException(String s) {
            super(s);
        }
    }
}
