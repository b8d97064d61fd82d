/*
 * Keeps a backup's manifest stores (transaction log, file manifest, block manifest and block
 * lookup cache, all taken from one manager) in step with each other and with the manager's shared
 * stats counters. Writes follow a fixed order: change the file manifest first, then commit a
 * transaction record to the log where the caller asks for one, then adjust the counters. Reads
 * resolve a file id to an exact, closest or latest version. They then build browse listings (with
 * the macOS volumes folders rearranged), regex search results and recursive content sets from
 * those lookups. It can also synthesize directory entries for missing parents by walking up a
 * child's source path. Most lookup and mutating methods are synchronized on the instance, so those
 * calls run one at a time per manifest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base parameterized by the stats type and the manager type; the constructor is
 * package-private, so only classes in this package can create a manifest.
 */
public abstract class Manifest<S extends BackupStats, MM extends ManifestManager<S, ?, ?>> {

    private static final Logger log = Logger.getLogger(Manifest.class.getName());

    private final MM mgr;
    /**
     * Read once from the manager at construction and never replaced; isOpen tolerates null here,
     * but every store accessor below dereferences it directly.
     */
    private final ManifestManager.DataFiles dataFiles;
    /**
     * The manager's stats object, shared rather than owned; the counters changed here are the
     * manager's counters.
     */
    private final S stats;

    Manifest(MM mgr) {
        this.mgr = mgr;
        this.dataFiles = mgr.getDataFiles();
        this.stats = mgr.getStats();
    }

    /**
     * Returns false instead of throwing when the manager supplied no data files.
     */
    public boolean isOpen() {
        return (dataFiles != null ? dataFiles.isOpen() : false);
    }

    /**
     * Not synchronized; clears log, then file manifest, then block manifest, and an IOException
     * from one leaves the later stores uncleared.
     */
    void clearManifest() throws IOException {
        getTxLog().clear();
        getFileManifest().clear();
        getBlockManifest().clear();
    }

    public TransactionLog getTxLog() {
        return dataFiles.getTransactionLog();
    }

    public FileManifest getFileManifest() {
        return dataFiles.getFileManifest();
    }

    public IBlockManifest getBlockManifest() {
        return dataFiles.getBlockManifest();
    }

    /**
     * Same block manifest object as getBlockManifest, cast to the source-side interface; a
     * ClassCastException results if that object does not implement it.
     */
    public ISourceBlockManifest getSourceBlockManifest() {
        return (ISourceBlockManifest) dataFiles.getBlockManifest();
    }

    /**
     * Same block manifest object cast to the archive interface, which saveBackupData and
     * getBackupData rely on.
     */
    public IBlockArchive getBlockArchive() {
        return (IBlockArchive) dataFiles.getBlockManifest();
    }

    public BlockLookupCache getBlockLookupCache() {
        return dataFiles.getBlockLookupCache();
    }

    public void saveSourceBlock(SourceBlock sourceBlock) throws IOException {
        getSourceBlockManifest().addBlockRecord(sourceBlock);
    }

    /**
     * Stats are cast to BackupServerStats, so this only works when S is that type. For a backup
     * length of 4096 the session bytes sent and the manifest size each grow by 4096 and the
     * estimated free space drops by 4096; the same length is returned.
     */
    public synchronized int saveBackupData(BackupData backupData) throws IOException {
        getBlockArchive().addBlockRecord(backupData);
        int backupLength = backupData.getBackupLength();
        BackupServerStats bss = (BackupServerStats) stats;
        bss.incrementSessionActualBytesSent(backupLength);
        bss.adjustEstimatedFreeSpace(-backupLength);
        bss.adjustManifestSize(backupLength);
        return backupLength;
    }

    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        return getBlockArchive().getBackupData(blockNumber);
    }

    /**
     * The version is committed before blocks are marked, so the file history looked up below
     * already contains this version's block list at its timestamp.
     */
    public synchronized void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData, byte keepBlockState) throws IOException {
        commitFileVersion(fileVersion, versionData);

        if (BlockRecord.isKeepState(keepBlockState)) {
            // mark blocks as "in use"
            FileHistory fh = getFileManifest().getFileHistory(fileVersion.getFileId());
            // A null block list means no blocks are marked; the version itself is still committed.
            long[] numbers = fh.getBlockList(versionData.getTimestamp());
            if (numbers != null) {
                if (finer()) log.trace(msg("Marking blocks as in-use. keepBlockState=" + keepBlockState + ", #blocks" + numbers.length + ", " + fileVersion));
                Arrays.sort(numbers); // sort the blocknumbers for fast access
                IBlockManifest bmf = getBlockManifest();
                for (long blockNumber : numbers) {
                    bmf.markAsKeep(blockNumber, keepBlockState);
                }
            }

        }
        if (finer()) log.trace(msg("Done *saving* a backup file. " + fileVersion));
    }

    /**
     * Save a SecureFileVersion that represents a delete.
     *
     * @param fileVersion
     * @throws IOException
     */
    public synchronized void deleteBackupFile(SecureFileVersion fileVersion) throws IOException {
        // Only checked when assertions are enabled; otherwise a non-deleted version passed here is
        // committed the same way.
        assert fileVersion.getVersion().isDeleted();
        commitFileVersion(fileVersion, null);
        if (finer()) log.trace(msg("Done *deleting* a backup file. " + fileVersion));
    }

    /**
     * The session files-completed counter rises on every call, while the files-backed-up counter
     * rises only when the file manifest reports the id was not already present; the VersionAdded
     * record uses the version's own timestamp.
     */
    private void commitFileVersion(SecureFileVersion fileVersion, VersionData versionData) throws IOException {
        boolean newFile = getFileManifest().saveSecureBackupFileVersionData(fileVersion, versionData);
        getTxLog().commitTransaction(new VersionAdded(fileVersion.getVersion().getTimestamp(), fileVersion.getFileId()));
        stats.incrementSessionFilesCompleted(1);
        if (newFile) {
            stats.adjustNumFilesBackedUp(1);
        }
    }

    /**
     * The files-backed-up counter is decremented whether or not an entry existed; the FileRemoved
     * record uses the caller's timestamp rather than the clock.
     */
    public synchronized void removeBackupFile(FileId fileId, long timestamp, boolean commitTxRecord) throws IOException {
        Stopwatch stopwatch = new Stopwatch();
        FileManifest fm = getFileManifest();
        fm.removeSecureBackupFile(fileId);
        if (commitTxRecord)
            getTxLog().commitTransaction(new FileRemoved(timestamp, fileId));
        stats.adjustNumFilesBackedUp(-1);

        if (finer())
            log.trace(msg("Done *removing* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord));
    }

    /**
     * Same steps as removeBackupFile, but the transaction is a FileTruncated record stamped with
     * the current clock time.
     */
    public synchronized void truncateBackupFile(FileId fileId, boolean commitTxRecord) throws IOException {
        Stopwatch stopwatch = new Stopwatch();
        FileManifest fm = getFileManifest();
        fm.removeSecureBackupFile(fileId);
        if (commitTxRecord) {
            long timestamp = System.currentTimeMillis();
            getTxLog().commitTransaction(new FileTruncated(timestamp, fileId));
        }
        stats.adjustNumFilesBackedUp(-1);

        if (finer())
            log.trace(msg("Done *truncating* a backup file - time (ms)=" + stopwatch.stop() + ", fileId=" + fileId + ", commitTxRecord=" + commitTxRecord));
    }

    /**
     * Exact-timestamp lookup; returns null when the file has no version history.
     */
    public synchronized Version getVersion(FileId fileId, long timestamp) throws IOException {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        return (versionHistory != null ? versionHistory.getVersion(timestamp) : null);
    }

    public synchronized Version getLastVersion(FileId fileId) throws IOException {
        SecureFileVersion sfv = getFileManifest().getSecureBackupFileVersion(fileId);
        return (sfv != null ? sfv.getVersion() : null);
    }

    /**
     * A timestamp of 0 means "latest": it reads the current entry in the file manifest instead of
     * searching the history.
     */
    public synchronized Version getClosestVersion(FileId fileId, long timestamp) throws IOException {
        if (timestamp == 0L) {
            return getLastVersion(fileId);
        }
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        return (versionHistory != null ? versionHistory.getClosestVersion(timestamp) : null);
    }

    /**
     * Never returns null; a file with no history yields an empty list.
     */
    public synchronized Collection<Version> getVersions(FileId fileId) throws IOException {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        return (versionHistory != null ? versionHistory.getAllVersions() : new ArrayList<Version>(0));
    }

    /**
     * Always returns a new set, empty when the file has no versions.
     */
    public synchronized VersionSet getVersionSet(FileId fileId) throws IOException {
        Collection<Version> versions = getVersions(fileId);
        VersionSet versionSet = new VersionSet();
        if (versions != null) {
            versionSet.addAll(versions);
        }
        return versionSet;
    }

    /**
     * Finds the version at exactly this timestamp, then pairs it with the backup file of the
     * current entry; null if either lookup fails.
     */
    public synchronized SecureFileVersion getFileVersion(FileId fileId, long timestamp) throws IOException {
        SecureFileVersion fileVersion;
        Version version = getVersion(fileId, timestamp);
        if (version != null) {
            fileVersion = getFileVersion(fileId, version);
        } else {
            if (finer()) log.trace("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
            fileVersion = null;
        }

        return fileVersion;
    }

    /**
     * With timestamp 0 the stored current entry is returned as is; otherwise the closest version
     * is paired with the current entry's backup file.
     */
    public synchronized SecureFileVersion getClosestFileVersion(FileId fileId, long timestamp) throws IOException {
        SecureFileVersion fileVersion;
        if (timestamp == 0L) {
            fileVersion = getFileManifest().getSecureBackupFileVersion(fileId);
        } else {
            Version version = getClosestVersion(fileId, timestamp);
            if (version != null) {
                fileVersion = getFileVersion(fileId, version);
            } else {
                if (finer()) log.trace("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp);
                fileVersion = null;
            }
        }

        return fileVersion;
    }

    public synchronized SecureFileVersionSet getChildrenFileVersions(FileId fileId, long timestamp, boolean includeDeleted) throws IOException {
        return getChildrenFileVersions(fileId, timestamp, includeDeleted, null);
    }

    /**
     * The optional batch is handed to the file manifest with the parent id when listing children.
     */
    public synchronized SecureFileVersionSet getChildrenFileVersions(FileId fileId, long timestamp, boolean includeDeleted, FileVersionSetBatch batch) throws IOException {
        // must be a modifiable list
        List<FileId> childFileIds = getFileManifest().getChildrenFileIds(fileId, batch);
        // handle mac volumes properly in browsing
        if (childFileIds != null && childFileIds.size() > 0) {
            // Only called for non-empty lists, because the adjustment adds to and removes from the
            // list in place.
            adjustMacVolumes(fileId, childFileIds);
        }
        // Each child is resolved to its closest version at the timestamp, and children with no
        // version or (unless requested) a deleted one are dropped.
        return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
    }

    /**
     * Under the root, adds the children of the volumes folders below "/" and drops "/" when it holds nothing but
     * volumes folders. Under "/", hides the volumes folders.
     *
     * @param fileId
     * @param childFileIds
     * @throws IOException
     */
    private final void adjustMacVolumes(FileId fileId, List<FileId> childFileIds) throws IOException {
        // Iterates over a copy so the loop can append to and remove from childFileIds without a
        // ConcurrentModificationException.
        if (FileId.ROOT_ID.equals(fileId)) {
            List<FileId> copy = new ArrayList<FileId>(childFileIds);
            for (FileId rootLevelFileId : copy) {
                // Both the current and the legacy id of "/" are treated alike, and the same holds
                // for the volumes folders below.
                if (FileId.SLASH_ID.equals(rootLevelFileId) || FileId.SLASH_ID_LEGACY.equals(rootLevelFileId)) {
                    List<FileId> slashesChildFileIds = getFileManifest().getChildrenFileIds(rootLevelFileId);
                    if (slashesChildFileIds != null) {
                        List<FileId> additional = new ArrayList<FileId>();
                        // Counts how many of the children of "/" are volumes folders. Example: if
                        // "/" has two children and both are volumes folders, numVolumes is 2,
                        // which equals the size, so "/" is dropped; with a third, ordinary child,
                        // 2 does not equal 3 and "/" stays.
                        int numVolumes = 0;
                        for (FileId slashChildFileId : slashesChildFileIds) {
                            if (FileId.VOLUMES_ID.equals(slashChildFileId) || FileId.VOLUMES_ID_LEGACY.equals(slashChildFileId)) {
                                numVolumes++;
                                List<FileId> volumeChildFileIds = getFileManifest().getChildrenFileIds(slashChildFileId);
                                if (volumeChildFileIds != null) {
                                    additional.addAll(volumeChildFileIds);
                                }
                            }
                        }
                        // When the volumes folders have no children nothing is added, and "/" is
                        // kept even if it holds only volumes folders.
                        if (additional.size() > 0) {
                            childFileIds.addAll(additional);
                            if (slashesChildFileIds.size() == numVolumes) {
                                // Removes the first matching occurrence of the "/" id from the
                                // caller's list.
                                childFileIds.remove(rootLevelFileId);
                            }
                        }
                    }
                }
            }
        }
        else if (FileId.SLASH_ID.equals(fileId) || FileId.SLASH_ID_LEGACY.equals(fileId)) {
            // Removes through the iterator so entries can be deleted while walking the list.
            for (Iterator<FileId> iterator = childFileIds.iterator(); iterator.hasNext();) {
                FileId childFileId = iterator.next();
                if (FileId.VOLUMES_ID.equals(childFileId) || FileId.VOLUMES_ID_LEGACY.equals(childFileId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A null or empty id collection yields an empty set; ids without any version resolve to null
     * and are filtered out by shouldInclude.
     */
    public synchronized SecureFileVersionSet getClosestFileVersion(Collection<FileId> fileIds, long timestamp, boolean includeDeleted)
            throws IOException {
        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
        if (fileIds != null && fileIds.size() > 0) {
            for (FileId fileId : fileIds) {
                SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
                if (shouldInclude(fileVersion, includeDeleted)) {
                    fileVersionSet.add(fileVersion);
                } else {
                    if (finer()) log.trace("Skipping deleted fileVersion=" + fileVersion);
                }
            }
        }

        return fileVersionSet;
    }

    /**
     * Null versions are always excluded; deleted ones only when includeDeleted is true.
     */
    private boolean shouldInclude(final IFileVersion fileVersion, final boolean includeDeleted) {
        boolean include = false;
        if (fileVersion != null) {
            boolean deleted = fileVersion.getVersion().isDeleted();
            if (!deleted || includeDeleted) {
                include = true;
            }
        }
        return include;
    }

    public synchronized SecureFileVersionSet searchForFileVersions(final String searchRegex,
                                                                   final long timestamp,
                                                                   final boolean includeDeleted,
                                                                   final ICipherPair cipher)
            throws IOException, CryptoException {
        return searchForFileVersions(searchRegex, timestamp, includeDeleted, cipher, null);
    }

    /**
     * With timestamp 0 the file versions returned by the search are filtered directly. Otherwise
     * each match is re-resolved to its closest version at that timestamp, which may be null or
     * deleted and is then skipped.
     */
    public synchronized SecureFileVersionSet searchForFileVersions(final String searchRegex,
                                                                   final long timestamp,
                                                                   final boolean includeDeleted,
                                                                   final ICipherPair cipher,
                                                                   final FileVersionSetBatch batch)
            throws IOException, CryptoException {
        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();

        Collection<SecureFileVersion> fileVersions =
                getFileManifest().getFileVersionsBySourcePath(searchRegex, true, cipher, batch);

        if (timestamp == 0L) {
            for (SecureFileVersion fileVersion : fileVersions) {
                if (shouldInclude(fileVersion, includeDeleted)) {
                    fileVersionSet.add(fileVersion);
                }
            }
        } else {
            for (SecureFileVersion fileVersion : fileVersions) {
                SecureFileVersion secureFileVersion = getClosestFileVersion(fileVersion.getFileId(), timestamp);
                if (shouldInclude(secureFileVersion, includeDeleted)) {
                    fileVersionSet.add(secureFileVersion);
                }
            }
        }

        return fileVersionSet;
    }

    /**
     * Contents are marked done only when the walk returns true. If the callback stops it or the
     * thread is interrupted, setDone is never called. If the root itself is skipped, the result is
     * marked done at once with nothing added.
     */
    public synchronized FileContents getFileContents(FileId fileId, long timestamp, boolean includeDeleted, FileContents.ProgressCallback callback) throws IOException {
        boolean stillDoingWork = true; // assume finished if no files needed
        FileContents contents = new FileContents(fileId, callback);
        SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);
        if (this.shouldInclude(fileVersion, includeDeleted)) {
            stillDoingWork = addFileContents(contents, fileVersion, timestamp, includeDeleted);
        } else {
            if (finer()) log.trace("getFileContents(): Skipping deleted fileVersion=" + fileVersion);
        }
        if (stillDoingWork) contents.setDone(true);
        return contents;
    }

    /**
     * Depth-first walk: adds this node, then recurses into its children at the same timestamp. It
     * returns false as soon as addToContents returns false or the thread is interrupted, which
     * unwinds the whole recursion.
     */
    private boolean addFileContents(FileContents contents, SecureFileVersion fileVersion, long timestamp, boolean includeDeleted) throws IOException {
        boolean go = true; // assume done
        final FileId fileId = fileVersion.getFileId();
        // For a deleted node with no earlier non-deleted version, nothing is added, but go stays
        // true, so its children are still visited.
        if (!fileVersion.getVersion().isDeleted()) {
            go = contents.addToContents(fileVersion);
        } else {
            // get the last good version to fall on
            VersionHistory vh = getFileManifest().getVersionHistory(fileId);
            Version closestNonDeletedVersion = null;
            if (vh != null)
                closestNonDeletedVersion = vh.getClosestNonDeletedVersion(fileVersion.getTimestamp());
            // must have a good version, or else this whole file has not been backed up yet, and so should not be included
            // in results.
            if (closestNonDeletedVersion != null)
                go = contents.addToContents(new SecureFileVersion(fileVersion.getBackupFile(), closestNonDeletedVersion));
        }

        // isInterrupted reads the flag without clearing it, so the interrupt remains visible to
        // callers after the walk stops.
        if (go && !Thread.currentThread().isInterrupted()) {
            SecureFileVersionSet children = getChildrenFileVersions(fileId, timestamp, includeDeleted);
            if (children.size() > 0) {
                for (Iterator iter = children.getFileVersions().iterator(); iter.hasNext();) {
                    SecureFileVersion version = (SecureFileVersion) iter.next();
                    if (this.shouldInclude(version, includeDeleted)) {
                        go = addFileContents(contents, version, timestamp, includeDeleted);
                        if (!go || Thread.currentThread().isInterrupted()) {
                            if (finer()) log.trace("addFileContents(): interrupted");
                            return false; // interrupted
                        }
                    } else {
                        if (finer()) log.trace("addFileContents(): Skipping deleted fileVersion=" + version);
                    }
                }
            }
            return true; // not interrupted
        } else {
            if (finer()) log.trace("addFileContents(): interrupted");
            return false; // interrupted
        }
    }

    /**
     * Combines a version taken from the history with the backup file of the file's current
     * manifest entry; logs a warning and returns null when there is no current entry.
     */
    private SecureFileVersion getFileVersion(FileId fileId, Version version) throws IOException {
        SecureFileVersion fileVersion = null;
        SecureFileVersion entry = getFileManifest().getSecureBackupFileVersion(fileId);
        if (entry != null) {
            fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
        } else {
            log.warn(msg("BackupFile not found for version - fileId=" + fileId + " " + version));
        }

        return fileVersion;
    }

    /**
     * Removes the version without a transaction record. It returns the entry's backup file even
     * when the entry turns out to be bad and was removed, and returns null when there is no entry.
     */
    synchronized SecureBackupFile rollbackVersion(FileId fileId, long timestamp) throws IOException {
        SecureBackupFile backupFile;
        FileManifest fm = getFileManifest();
        FileManifest.FileManifestEntry entry = fm.getEntry(fileId);
        if (entry != null) {
            SecureFileVersion svf = entry.getSecureFileVersion();
            try {
                FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
                removeVersion(svf.getBackupFile(), timestamp, fileHistory, false);
            } catch (FileManifest.FileManifestEntryRemovedException e) {
                log.warn("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId);
            }
            backupFile = svf.getBackupFile();
        } else {
            backupFile = null;
        }

        return backupFile;
    }

    /**
     * Looks up the exact timestamp first. If no version is found, only a warning is logged and
     * neither the history, the manifest nor the log changes.
     */
    public synchronized void removeVersion(SecureBackupFile backupFile, long timestamp, FileHistory fileHistory, boolean commitTxRecord) throws IOException {
        Version version = fileHistory.getVersionData(timestamp);
        if (version != null) {
            fileHistory.removeVersionData(timestamp);
            //Now we need to fix the file manifest.
            saveModifiedBackupFile(backupFile, fileHistory);
            if (commitTxRecord) {
                getTxLog().commitTransaction(new VersionRemoved(timestamp, backupFile.getFileId()));
            }

            if (finer()) log.trace(msg("Done removing a version - backupFile=" + backupFile + ", timestamp=" + timestamp + ", " + fileHistory));
        } else {
            log.warn(msg("Failed to find Version during removeVersion! timestamp=" + timestamp +
                                 ", backupFile=" + backupFile + ", commitTxRecord=" + commitTxRecord + ", fileHistory=" + fileHistory));
        }
    }

    /**
     * With reverseOrder the versions are removed one timestamp at a time in collection order;
     * otherwise the history removes them as a batch. The manifest is saved once afterwards, and
     * the records are committed after that, one VersionRemoved per entry.
     */
    public synchronized void removeVersions(SecureBackupFile backupFile, FileHistory fileHistory, Collection<VersionData> versionsToRemove, boolean reverseOrder,
                                            boolean commitTxRecords) throws IOException {

        if (reverseOrder) {
            for (VersionData versionData : versionsToRemove) {
                fileHistory.removeVersionData(versionData.getTimestamp());
            }
        } else {
            fileHistory.removeVersionDatas(versionsToRemove);
        }
        saveModifiedBackupFile(backupFile, fileHistory);
        if (commitTxRecords) {
            TransactionLog txLog = getTxLog();
            FileId fileId = backupFile.getFileId();
            for (VersionData versionData : versionsToRemove) {
                txLog.commitTransaction(new com.renrilin.backup.manifest.transaction.VersionRemoved(versionData.getTimestamp(), fileId));
            }
        }
        if (finer())
            log.trace(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed=" + versionsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory));
    }

    /**
     * Only the save branch calls commit on the file manifest. When no versions remain, the entry
     * is removed and the files-backed-up counter drops by one.
     */
    private void saveModifiedBackupFile(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException {
        // Now fix the file manifest. We should use the last version in our file history -- it may
        // not be the newest version if we removed some that were later than it, so check.
        Version lastVersion = fileHistory.getLastVersionData();
        if (lastVersion != null) {
            SecureFileVersion svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
            getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf, fileHistory);
            getFileManifest().commit();
        } else { // No version left, so remove the file manifest entry.
            log.debug(msg("Last version was removed so removing backup file for " + backupFile));
            getFileManifest().removeSecureBackupFile(backupFile.getFileId());
            stats.adjustNumFilesBackedUp(-1);
        }
    }

    /**
     * Clears the log before writing, so afterwards the log holds the single ManifestValidated
     * record.
     */
    public synchronized void manifestValidated(long timestamp) throws IOException {
        getTxLog().clear();
        getTxLog().commitTransaction(new ManifestValidated(timestamp));
        if (finer()) log.trace(msg("Manifest Validated!"));
    }

    /**
     * Ids already in the file manifest are skipped, so duplicates in the list or repeated calls
     * save a parent only once. No transaction records are committed and the session
     * files-completed counter is untouched, unlike commitFileVersion.
     */
    public synchronized void addMissingParents(List<MissingParentItem> missingParents) throws IOException {
        FileManifest fmf = getFileManifest();
        for (MissingParentItem item : missingParents) {
            SecureFileVersion svf = item.getSecureFileVersion();
            if (!fmf.contains(svf.getFileId())) {
                log.info(msg("Saving missing parent - " + svf));
                boolean newFile = fmf.saveSecureBackupFileVersionData(svf, item.getVersionData());
                if (newFile) {
                    stats.adjustNumFilesBackedUp(1);
                }
            }
        }
    }

    /**
     * Recursively work up missing parent tree and add all created parents to missingParents.
     *
     * @param missingParents
     * @param child
     * @param blowfish128
     * @throws IOException
     * @throws CryptoException
     */
    public synchronized void buildMissingParentItems(List<MissingParentItem> missingParents, BackupFile child, ICipherPair blowfish128)
            throws IOException, CryptoException {
        // Each step appends the item for the current child's direct parent, then recurses with
        // that synthesized parent as the new child while it has a parent path. Items therefore
        // come nearest parent first. No manifest lookup happens here; addMissingParents filters
        // out existing ones.
        try {
            MissingParentResult result = buildMissingParent(mgr.getBackupId(), child, blowfish128);
            if (result != null) {
                missingParents.add(result.getItem());
                if (result.getParentPath() != null) {
                    buildMissingParentItems(missingParents, result.getBackupFile(), blowfish128);
                }
            }
        }
        catch (RuntimeException e) {
            DebugException d =
                    new DebugException("RuntimeException building missing parent for child=" + child + ", missingParents=" + missingParents + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Builds the closest missing parent of the given child.
     *
     * @param backupId
     * @param child
     * @param blowfish128
     * @return MissingParentResult or null if none built
     * @throws ControlException
     * @throws CryptoException
     */
    public static MissingParentResult buildMissingParent(BackupId backupId, BackupFile child, ICipherPair blowfish128) throws ControlException, CryptoException {
        MissingParentResult result;
        // Resource files and children directly under ROOT get no synthesized parent, which also
        // ends the recursion above.
        if (FileStat.isResourceFile(child.getFileType())) {
            log.trace("buildMissingParent(): " + backupId + " Ignoring resource file. " + child.getFileId());
            result = null;
        } else if (child.getParentFileId().equals(FileId.ROOT_ID)) {
            log.trace("buildMissingParent(): " + backupId + " Ignoring file because missing parent is ROOT. " + child.getFileId());
            result = null;
        } else {
            boolean legacy = false;
            // The parent directory path is derived from the child's source path; its computed id
            // is checked against the parent id recorded on the child.
            String path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));
            FileId fileId = FileId.getFileId(path);
            // If the current id scheme disagrees, the legacy scheme is tried, and a match makes
            // the grandparent use the legacy scheme too. If neither matches, the child's recorded
            // parent id is used, while the grandparent id is still computed with the current
            // scheme.
            if (!fileId.equals(child.getParentFileId())) {
                FileId tmpFileId = FileId.getFileIdLegacy(path);
                if (tmpFileId.equals(child.getParentFileId())) {
                    log.debug("buildMissingParent(): " + backupId + " legacy fileId matches child's parentFileId! Using tmpFileId=" + tmpFileId + " instead of fileId=" + fileId);
                    legacy = true;
                    fileId = tmpFileId;
                } else {
                    log.warn("buildMissingParent(): " + backupId + " fileId DOES NOT MATCH child's parentFileId! actual=" + fileId + ", child=" + child +
                                     ", USING child's parent file id!");
                    fileId = child.getParentFileId();
                }
            }
            String parentPath = null;
            String tmp = Path.getParentPath(path);
            if (tmp != null) {
                parentPath = Path.getSafePath(tmp);
            }
            FileId parentFileId;
            // A path with no parent gets ROOT as its parent id, and the null parentPath carried in
            // the result stops the recursion.
            if (parentPath == null) {
                parentFileId = FileId.ROOT_ID;
            } else {
                if (legacy) {
                    parentFileId = FileId.getFileIdLegacy(parentPath);
                } else {
                    parentFileId = FileId.getFileId(parentPath);
                }
            }

            // The same file type value is given to both the BackupFile and its Version.
            byte fileType = 1;
            BackupFile bf = new BackupFile(fileId, parentFileId, fileType, path);
            MD5 md5 = new MD5();
            // The checksum is the MD5 of the path string, not of any file contents, so the same
            // path always yields the same checksum.
            md5.update(path);
            MD5Value srcChecksum = new MD5Value(md5.getValue());
            FileHistory fh = new FileHistory(fileId);
            long now = System.currentTimeMillis();
            // Creation and modification times are both the current clock time, and the size is 0.
            Version version = new Version(now, now, 0L, srcChecksum, fileType);
            // The empty block array means this synthesized version references no data blocks.
            VersionData versionData = fh.newVersionData(version, (short) 4, -1L, null, new long[0]);
            fh.addVersionData(versionData);
            FileVersion fv = new FileVersion(bf, version);
            // The entry is wrapped with the caller's cipher pair before it is returned.
            SecureFileVersion svf = new SecureFileVersion(fv, blowfish128);

            // The synthesized BackupFile becomes the next child when buildMissingParentItems
            // recurses.
            result = new MissingParentResult(new MissingParentItem(svf, versionData), bf, parentPath, parentFileId);
        }
        return result;
    }

    /**
     * Appends this manifest's toString, which includes the manager, to log messages.
     */
    private String msg(String msg) {
        return msg + "; " + this;
    }

    /**
     * Guards trace logging so message strings are only built when trace is enabled.
     */
    private static boolean finer() {
        return log.isTraceEnabled();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Manifest[").append(mgr);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Not synchronized; dumps the log, then the file manifest, then the block manifest.
     */
    public void dump(long timestamp, boolean details, ICipherPair cipher128) throws IOException {
        log.info("START dump. details=" + details + ", " + this);
        getTxLog().dumpTL(timestamp);
        getFileManifest().dumpFMF(timestamp, details, cipher128);
        getBlockManifest().dumpBMF(timestamp);
        log.info("DONE dump. details=" + details + ", " + this);
    }

    /**
     * Runs diagnostics on the block manifest.
     *
     * @param verifyChecksums whether checksums are verified; only applied when this is not a backup target
     * @param dumpToCSV
     * @throws IOException
     */
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, ThrottlerManager.ThrottlerInstance ti) throws IOException {
        // Backup targets are diagnosed under the target id and other managers under the source id.
        long id = (mgr.isBackupTarget() ? mgr.getTargetId() : mgr.getSourceId());
        BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(id, getBlockManifest());

        diagnostics.setDumpToCSV(dumpToCSV);
        if (!mgr.isBackupTarget()) {
            diagnostics.setVerifyChecksums(verifyChecksums);
        }
        // The CSV flag is always applied, while the throttler is only set when one is given.
        if (ti != null) {
            diagnostics.setThrottlerInstance(ti);
        }

        diagnostics.diagnose();
    }

    /**
     * Pairs a synthesized parent's file version with its version data, the two values
     * addMissingParents needs to save it.
     */
    public final static class MissingParentItem implements Serializable {

        private final static long serialVersionUID = 790354594337128425L;

        private final SecureFileVersion secureFileVersion;
        private final VersionData versionData;

        public MissingParentItem(SecureFileVersion secureFileVersion, VersionData versionData) {
            this.secureFileVersion = secureFileVersion;
            this.versionData = versionData;
        }

        public SecureFileVersion getSecureFileVersion() {
            return secureFileVersion;
        }

        public VersionData getVersionData() {
            return versionData;
        }
    }

    /**
     * Carries one step of the missing-parent walk: the item to save, the synthesized BackupFile
     * used as the next child, and that parent's own parent path and id.
     */
    public final static class MissingParentResult {

        private final MissingParentItem item;
        private final BackupFile backupFile;
        private final String parentPath;
        private final FileId parentFileId;

        public MissingParentResult(MissingParentItem item, BackupFile backupFile, String parentPath, FileId parentFileId) {
            this.item = item;
            this.backupFile = backupFile;
            this.parentPath = parentPath;
            this.parentFileId = parentFileId;
        }

        public MissingParentItem getItem() {
            return item;
        }

        public BackupFile getBackupFile() {
            return backupFile;
        }

        public String getParentPath() {
            return parentPath;
        }

        public FileId getParentFileId() {
            return parentFileId;
        }
    }
}
